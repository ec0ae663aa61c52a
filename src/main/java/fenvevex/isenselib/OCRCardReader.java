/*
 * Reads name, ID number, address and nationality from a photographed identity card, using OpenCV
 * image processing and Tesseract OCR. getOCRCardDetails turns the bitmap into an RGB Mat scaled to
 * 800 px wide, and findTextBoxes locates candidate text blobs in it. A parser chosen by the card
 * value then matches those boxes against pixel positions and sizes in that 800-px frame. Each
 * matched box goes through recognizeRegion, which crops, enhances and binarises it and hands it to
 * one of the Tesseract engines set up in the constructor. The parsers write into the caller's
 * OCRCardDetails, which is then copied into a Result2, and onResume loads the OpenCV native
 * library.
 */
package fenvevex.isenselib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.ixririx.ipjh.R;

import org.opencv.core.CvType;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/**
 * Activity that also holds the whole recognition pipeline. The engines, calibration matrices and
 * country table are built once in the constructor and reused by every getOCRCardDetails call, so
 * calls on one instance share that engine state.
 */
public class OCRCardReader extends Activity implements Serializable {
    /**
     * Directory passed to every Tesseract init, so the eng, num, ocrb and tha trained data must be
     * found under it; it is resolved once, when the class loads, from the external storage root.
     */
    private static final String tessDataPath = Environment.getExternalStorageDirectory().toString() + "/Tess";
    /**
     * Pinhole intrinsics and lens distortion in OpenCV's layout: a 3x3 matrix, then five
     * coefficients in a 1x5 row. Both are replaced by float Mats and filled in the constructor.
     */
    private Mat cameraMatrix = new Mat();
    private Mat distortionCoeffs = new Mat();
    /**
     * Raw map from a three-letter code to nationality text, filled once in the constructor;
     * parseMrzCard only reads it.
     */
    private HashMap countryNames = new HashMap();

    /**
     * Copied from the caller's flag at the start of each getOCRCardDetails call. The Malaysian,
     * second-layout and Thai front parsers read an address only while it is true. The Malaysian
     * and Thai parsers reset it after their first address read, so later boxes in the same call do
     * not read an address again.
     */
    private boolean isNewIcLayout;


    /**
     * One engine per language pack. recognizeRegion picks one by its type and mode arguments and
     * clears it after each read, so the same instance serves every box. engOcr, numOcr, ocrbOcr
     * and thaiOcr are initialised in the constructor.
     */
    private TessBaseAPI engOcr = new TessBaseAPI();
    private TessBaseAPI numOcr = new TessBaseAPI();
    private TessBaseAPI ocrbOcr = new TessBaseAPI();
    private TessBaseAPI thaiOcr = new TessBaseAPI();
    private TessBaseAPI genericOcr = new TessBaseAPI();

    /**
     * Receives the OpenCV load status that onResume reports.
     */
    private ReaderOpenCvCallback openCvLoader = new ReaderOpenCvCallback(this, this);

    /**
     * Builds the shared recognition state. It reads the bundled drawables, initialises four
     * Tesseract engines with single-block page segmentation, writes the calibration values and
     * fills the country table, all before any getOCRCardDetails call can use them.
     */
    public OCRCardReader() {
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();
        new Mat();

        // A failure while loading the drawables is printed and construction continues, so the
        // engines and tables below are still set up.
        try {
            // load the bundled drawable resources
            Utils.loadResource(this.getApplicationContext(), R.drawable.c, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.d, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.a, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.b, 1);
            Utils.loadResource(this.getApplicationContext(), R.drawable.e, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // initialize English Tesseract OCR
        engOcr.init(tessDataPath, "eng");
        // PSM_SINGLE_BLOCK makes Tesseract treat each image as one block of text. That suits both
        // the single-box crops and the multi-line address strips that recognizeRegion sends.
        engOcr.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);


        // initialise Number Tesseract OCR
        numOcr.init(tessDataPath, "num");
        numOcr.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);

        // initialise OCRB Tesseract OCR
        ocrbOcr.init(tessDataPath, "ocrb");
        ocrbOcr.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);

        //Thai
        thaiOcr.init(tessDataPath, "tha");
        thaiOcr.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);

        // Camera Matrix
        this.cameraMatrix = new Mat(3, 3, CvType.CV_32FC1);

        // Distortion Coefficients
        this.distortionCoeffs = new Mat(1, 5, CvType.CV_32FC1);

        // Camera Matrix values
        this.cameraMatrix.put(0, 0, 1861.090707);
        this.cameraMatrix.put(0, 1, 0.0);
        this.cameraMatrix.put(0, 2, 863.556359);
        this.cameraMatrix.put(1, 0, 0.0);
        this.cameraMatrix.put(1, 1, 1860.678467);
        this.cameraMatrix.put(1, 2, 573.10387);
        this.cameraMatrix.put(2, 0, 0.0);
        this.cameraMatrix.put(2, 1, 0.0);
        this.cameraMatrix.put(2, 2, 1.0);

        // Distortion Coefficient values
        this.distortionCoeffs.put(0, 0, -0.531525);
        this.distortionCoeffs.put(0, 1, 0.856521);
        this.distortionCoeffs.put(0, 2, 0.001309);
        this.distortionCoeffs.put(0, 3, -0.008943);
        this.distortionCoeffs.put(0, 4, -2.135944);

        // Keys are compared with characters 2 to 4 of the first machine-readable-zone line read by
        // parseMrzCard. The matching value becomes result.nationality verbatim, spelling included.
        countryNames.put("AFG", "AFGHANISTAN");
        countryNames.put("ALA", "ALAND ISLANDS");
        countryNames.put("ALB", "ALBANIA");
        countryNames.put("DZA", "ALGERIA");
        countryNames.put("ASM", "AMERICAN SAMOA");
        countryNames.put("AND", "ANDORRA");
        countryNames.put("AGO", "ANGOLA");
        countryNames.put("AIA", "ANGUILLA");
        countryNames.put("ATA", "ANTARCTICA");
        countryNames.put("ATG", "ATIGUA AND BARBUDA");
        countryNames.put("ARG", "ARGENTINA");
        countryNames.put("ARM", "ARMENIA");
        countryNames.put("ABW", "ARUBAN");
        countryNames.put("AUS", "AUSTRALIA");
        countryNames.put("AUT", "AUSTRIA");
        countryNames.put("AZE", "AZERBAIJIAN");
        countryNames.put("BHS", "BAHAMS");
        countryNames.put("BHR", "BAHRAIN");
        countryNames.put("BGD", "BANGLADESH");
        countryNames.put("BRB", "BARBODOS");
        countryNames.put("BLR", "BELARUS");
        countryNames.put("BEL", "BELGIUM");
        countryNames.put("BLZ", "BELIZE");
        countryNames.put("BEN", "BENIN");
        countryNames.put("BMU", "BERMUDA");
        countryNames.put("BTN", "BHUTAN");
        countryNames.put("BOL", "BOLIVIA");
        countryNames.put("BIH", "BOSNIA AND HERZEGOVINA");
        countryNames.put("BWA", "BOTSWANA");
        countryNames.put("BVT", "BOUVET ISLAND");
        countryNames.put("BRA", "BRAZIL");
        countryNames.put("VGB", "BRITISH VIRGIN ISLANDS");
        countryNames.put("IOT", "BRITISH INDIAN OCEAN TERRITORY");
        countryNames.put("BRN", "BRUNEI DARUSSALAM");
        countryNames.put("BGR", "BULGARIA");
        countryNames.put("BFA", "BURKINA FASO");
        countryNames.put("BDI", "BURUNDI");
        countryNames.put("KHM", "CAMBODIA");
        countryNames.put("CMR", "CAMEROON");
        countryNames.put("CAN", "CANADA");
        countryNames.put("CPV", "CAPE VERDE");
        countryNames.put("CYM", "CAYMAN ISLANDS");
        countryNames.put("CAF", "CENTRAL AFRICAN REPUBLIC");
        countryNames.put("TCD", "CHAD");
        countryNames.put("CHL", "CHILE");
        countryNames.put("CHN", "CHINA");
        countryNames.put("HKG", "HONG KONG");
        countryNames.put("MAC", "MACAO");
        countryNames.put("CXR", "CHRISTMAS ISLAND");
        countryNames.put("CCK", "COCOS (KEELING) ISLANDS");
        countryNames.put("COL", "COLOMBIA");
        countryNames.put("COM", "COMOROS");
        countryNames.put("COG", "CONGO (BRAZZAVILLE)");
        countryNames.put("COD", "CONGO");
        countryNames.put("COK", "COOK ISLANDS");
        countryNames.put("CRI", "COSTA RICA");
        countryNames.put("CIV", "COTE D'LVOIRE");
        countryNames.put("HRV", "CROATIA");
        countryNames.put("CUB", "CUBA");
        countryNames.put("CYP", "CYPRUS");
        countryNames.put("CZE", "CZECH REPUBLIC");
        countryNames.put("DNK", "DENMARK");
        countryNames.put("DJI", "DJIBOUTI");
        countryNames.put("DMA", "DOMINICA");
        countryNames.put("DOM", "DOMINICAN REPUBLIC");
        countryNames.put("ECU", "ECUADOR");
        countryNames.put("EGY", "EGYPT");
        countryNames.put("SLV", "EL SALVADOR");
        countryNames.put("GNQ", "EQUATORIAL GUINEA");
        countryNames.put("ERI", "ERITREA");
        countryNames.put("EST", "ESTONIA");
        countryNames.put("ETH", "ETHIOPIA");
        countryNames.put("FLK", "FALKLAND ISLANDS");
        countryNames.put("FRO", "FAROE ISLANDS");
        countryNames.put("FJI", "FIJI");
        countryNames.put("FIN", "FINLAND");
        countryNames.put("FRA", "FRANCE");
        countryNames.put("GUF", "FRENCH GUIANA");
        countryNames.put("PYF", "FRENCH POLYNESIA");
        countryNames.put("ATF", "FRENCH SOUTHERN TERRITORIES");
        countryNames.put("GAB", "GABON");
        countryNames.put("GMB", "GAMBIA");
        countryNames.put("GEO", "GEORGIA");
        countryNames.put("DEU", "GERMANY");
        countryNames.put("GHA", "GHANA");
        countryNames.put("GIM", "GIBRALTAR");
        countryNames.put("GRC", "GREECE");
        countryNames.put("GRL", "GREENLAND");
        countryNames.put("GRD", "GRENADA");
        countryNames.put("GLP", "GUADELOUPE");
        countryNames.put("GUM", "GUAM");
        countryNames.put("GTM", "GUATEMALA");
        countryNames.put("GGY", "GUERNSEY");
        countryNames.put("GIN", "GUINEA");
        countryNames.put("GNB", "GUINEA-BISSAU");
        countryNames.put("GUY", "GUYANA");
        countryNames.put("GTI", "HAITI");
        countryNames.put("HMD", "HEARD ISLAND AND MCDONALD ISLANDS");
        countryNames.put("VAT", "HOLY SEE");
        countryNames.put("HND", "HONDURAS");
        countryNames.put("HUN", "HUNGARY");
        countryNames.put("ISL", "ICELAND");
        countryNames.put("IND", "INDIA");
        countryNames.put("IDN", "INDONESIA");
        countryNames.put("IRN", "IRAN");
        countryNames.put("IRQ", "IRAQ");
        countryNames.put("IRL", "IRELAND");
        countryNames.put("IMN", "ISLE OF MAN");
        countryNames.put("ISR", "ISRAEL");
        countryNames.put("ITA", "ITALY");
        countryNames.put("JAM", "JAMAICA");
        countryNames.put("JPN", "JAPAN");
        countryNames.put("JEY", "JERSEY");
        countryNames.put("JOR", "JORDAN");
        countryNames.put("KAZ", "KAZAKHSTAN");
        countryNames.put("KEN", "KENYA");
        countryNames.put("KIR", "KIRIBATI");
        countryNames.put("PRK", "NORTH KOREA");
        countryNames.put("KOR", "SOUTH KOREA");
        countryNames.put("KWT", "KUWAIT");
        countryNames.put("KGZ", "KYRGYZSTAN");
        countryNames.put("LOA", "LAO PDR");
        countryNames.put("LVA", "LATVIA");
        countryNames.put("LBN", "LEBONON");
        countryNames.put("LSO", "LESOTHO");
        countryNames.put("LBR", "LIBERIA");
        countryNames.put("LBY", "LIBYA");
        countryNames.put("LIE", "LIECHTENSTEIN");
        countryNames.put("LTU", "LITHUANIA");
        countryNames.put("LUX", "LUXEMBOURG");
        countryNames.put("MKD", "MACEDONIA");
        countryNames.put("MDG", "MADAGASCAR");
        countryNames.put("MWI", "MALAWI");
        countryNames.put("MYS", "MALAYSIA");
        // HYS and HVS are extra keys that give the same MALAYSIA text as MYS, so any of the three
        // readings yields that nationality.
        countryNames.put("HYS", "MALAYSIA");
        countryNames.put("HVS", "MALAYSIA");
        countryNames.put("MDV", "MALDIVES");
        countryNames.put("MLI", "MALI");
        countryNames.put("MLT", "MALTA");
        countryNames.put("MHL", "MARSHALL ISLANDS");
        countryNames.put("MTQ", "MARTINIQUE");
        countryNames.put("MRT", "MAURITANIA");
        countryNames.put("MUS", "MAURITIUS");
        countryNames.put("MYT", "MAYOTTE");
        countryNames.put("MEX", "MEXICO");
        countryNames.put("FSM", "MICRONESIA");
        countryNames.put("MDA", "MOLDOVA");
        countryNames.put("MCO", "MONACO");
        countryNames.put("MNG", "MONGOLIA");
        countryNames.put("MNE", "MONTENEGRO");
        countryNames.put("MSR", "MONTSERRAT");
        countryNames.put("MAR", "MOROCCO");
        countryNames.put("MOZ", "MOZAMBIQUE");
        countryNames.put("MMR", "MYANMAR");
        countryNames.put("NAM", "NAMIBIA");
        countryNames.put("NRU", "NAURU");
        countryNames.put("NPL", "NEPAL");
        countryNames.put("NLD", "NETHERLANDS");
        countryNames.put("ANT", "NETHERLANDS ANTILLES");
        countryNames.put("NCL", "NEW CALEDONIA");
        countryNames.put("NZL", "NEW ZEALAND");
        countryNames.put("NIC", "NICARAGUA");
        countryNames.put("NER", "NIGER");
        countryNames.put("NGA", "NIGERIA");
        countryNames.put("NIU", "NIUE");
        countryNames.put("NFK", "NORFOLK ISLAND");
        countryNames.put("MNP", "NOTHERN MARIANA ISLANDS");
        countryNames.put("NOR", "NORWAY");
        countryNames.put("OMN", "OMAN");
        countryNames.put("PAK", "PAKISTAN");
        countryNames.put("PLW", "PALAU");
        countryNames.put("PSE", "PALESTINIAN TERRITORY");
        countryNames.put("PAN", "PANAMA");
        countryNames.put("PNG", "PAPUA NEW GUINEA");
        countryNames.put("PRY", "PARAGUAY");
        countryNames.put("PER", "PERU");
        countryNames.put("PHL", "PHILIPPINES");
        countryNames.put("PCN", "PITCAIRN");
        countryNames.put("POL", "POLAND");
        countryNames.put("PRT", "PORTUGAL");
        countryNames.put("PRI", "PUERTO RICO");
        countryNames.put("QAT", "QATAR");
        countryNames.put("REU", "REUNION");
        countryNames.put("ROU", "ROMANIA");
        countryNames.put("RUS", "RUSSIA FEDERATION");
        countryNames.put("RWA", "RWANDA");
        countryNames.put("BLM", "SAINT-BARTHELEMY");
        countryNames.put("SHN", "SAINT HELENA");
        countryNames.put("KNA", "SAINT KITTS AND NEVIS");
        countryNames.put("LCA", "SAINT LUCIA");
        countryNames.put("MAF", "SAINT-MARTIN");
        countryNames.put("SPM", "SAINT PIERRE AND MIGUELON");
        countryNames.put("VCT", "SAINT VINCENT AND GRENADINES");
        countryNames.put("WSM", "SAMOA");
        countryNames.put("SMR", "SAN MARINO");
        countryNames.put("STP", "SAO TOME AND PRINCIPE");
        countryNames.put("SAU", "SAUDI ARABIA");
        countryNames.put("SEN", "SENEGAL");
        countryNames.put("SRB", "SERBIA");
        countryNames.put("SYC", "SEYCHELLES");
        countryNames.put("SLE", "SIERRA LEONE");
        countryNames.put("SGP", "SINGAPORE");
        countryNames.put("SVK", "SLOVAKIA");
        countryNames.put("SVN", "SLOVENIA");
        countryNames.put("SLB", "SOLOMON ISLANDS");
        countryNames.put("SOM", "SOMALIA");
        countryNames.put("ZAF", "SOUTH AFRICA");
        countryNames.put("SGS", "SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS");
        countryNames.put("SSD", "SOUTH SUDAN");
        countryNames.put("ESP", "SPAIN");
        countryNames.put("LKA", "SRI LANKA");
        countryNames.put("SDN", "SUDAN");
        countryNames.put("SUR", "SURINAME");
        countryNames.put("SJM", "SVALBARD AND JAN MAYEN LSLANDS");
        countryNames.put("SWZ", "SWAZILAND");
        countryNames.put("SWE", "SWEDEN");
        countryNames.put("CHE", "SWITZERLAND");
        countryNames.put("SYR", "SYRIAN ARAB REPUBLIC");
        countryNames.put("TWN", "TAIWAN");
        countryNames.put("TJK", "TAJIKISTAN");
        countryNames.put("TZA", "TANZANIA");
        countryNames.put("THA", "THAILAND");
        countryNames.put("TLS", "TIMOR-LESTE");
        countryNames.put("TGO", "TOGO");
        countryNames.put("TKL", "TOKELAU");
        countryNames.put("TON", "TONGA");
        countryNames.put("TTO", "TRINIDAD AND TOBAGO");
        countryNames.put("TUN", "TUNISIA");
        countryNames.put("TUR", "TURKEY");
        countryNames.put("TKM", "TURKMENISTAN");
        countryNames.put("TCA", "TURKS AND CAICOS ISLANDS");
        countryNames.put("TUV", "TUVALU");
        countryNames.put("UGA", "UGANDA");
        countryNames.put("UKR", "UKRAINE");
        countryNames.put("ARE", "UNITED ARAB EMIRATES");
        countryNames.put("GBR", "UNITED KINGDOM");
        countryNames.put("USA", "UNITED STATES OF AMERICA");
        countryNames.put("UMI", "UNITED STATES MINOR OUTLYING ISLANDS");
        countryNames.put("URY", "URUGUAY");
        countryNames.put("UZB", "UZBEKISTAN");
        countryNames.put("VUT", "VANUATU");
        countryNames.put("VEN", "VENEZUELA");
        countryNames.put("VNM", "VIET NAM");
        countryNames.put("VIR", "VIRGIN ISLANDS");
        countryNames.put("WLF", "WALLIS AND FUTUNA ISLANDS");
        countryNames.put("ESH", "WESTERN SAHARA");
        countryNames.put("YEM", "YEMEN");
        countryNames.put("ZMB", "ZAMBIA");
        countryNames.put("ZWE", "ZIMBABWE");
    }

    /**
     * Crops region from image, optionally boosts contrast in Lab colour space, and runs the
     * preprocessing chain chosen by preprocess. It then reads the result with the engine chosen by
     * type, or, for the English engine, with a character whitelist chosen by mode, and returns the
     * raw UTF-8 text. Callers in this class pass only MODE_TWENTY_ONE, MODE_TWENTY_TWO,
     * MODE_TWENTY_FOUR or MODE_TWENTY_FIVE as preprocess; each of these fills d, which is the
     * image that gets recognised.
     */
    private String recognizeRegion(Rect region, Mat image, int mode, int preprocess, int enhance, int type) {
        String result = null;
        TessBaseAPI api = null;
        Mat d = new Mat();
        Mat roi = new Mat();
        // The crop comes from a clone, so the in-place conversions below write into the copy and
        // never into the caller's image, which the parsers reuse for later boxes. region must lie
        // inside image, because OpenCV rejects a submatrix rectangle that extends past the edges.
        roi = image.clone().submat(region);

        ArrayList<Mat> channels = new ArrayList();
        // MODE_THIRTY_ONE, which most callers pass, leaves the crop's colours as they are.
        if (enhance != CardScanActivity.MODE_THIRTY_ONE) {
            new Mat();
            Mat img_hsv = new Mat();
            // img_hsv actually receives the Lab conversion: channel 0 is lightness, and channels 1
            // and 2 are the colour axes.
            Imgproc.cvtColor(roi, img_hsv, Imgproc.COLOR_BGR2Lab);
            Core.split(img_hsv, channels);
            CLAHE clahe = Imgproc.createCLAHE();

            // A clip limit of 4.0 caps how far local histogram equalisation can stretch contrast,
            // which limits noise amplification in flat areas.
            clahe.setClipLimit(4.0);
            Mat dst = new Mat();

            // Only one channel is equalised: L for MODE_THIRTY_TWO, a for MODE_THIRTY_THREE. Any
            // other enhance value merges the channels unchanged, so only the Lab round trip
            // happens.
            if (enhance == CardScanActivity.MODE_THIRTY_TWO) {
                clahe.apply(channels.get(0), dst);
                channels.set(0, dst);
            } else if (enhance == CardScanActivity.MODE_THIRTY_THREE) {
                clahe.apply(channels.get(1), dst);
                channels.set(1, dst);
            }

            Core.merge(channels, img_hsv);
            // Converting back into roi keeps the crop three-channel for the filters below.
            Imgproc.cvtColor(img_hsv, roi, Imgproc.COLOR_Lab2BGR);

        }

        // For type MODE_THIRTEEN or MODE_FOURTEEN read with mode MODE_ELEVEN, only edge-preserving
        // smoothing is applied and the crop stays in colour. This test comes before preprocess is
        // looked at, so it overrides that argument.
        if ((type == CardScanActivity.MODE_THIRTEEN && mode == CardScanActivity.MODE_ELEVEN) || (type == CardScanActivity.MODE_FOURTEEN && mode == CardScanActivity.MODE_ELEVEN)) {
            // Neighbourhood diameter 11 px, colour sigma 22 and space sigma 5.5: noise inside
            // strokes is smoothed while stroke edges stay sharp.
            Imgproc.bilateralFilter(roi, d, 11, 22, 5.5);
        } else if (preprocess == CardScanActivity.MODE_TWENTY_ONE) {
            Imgproc.bilateralFilter(roi, d, 11, 22, 5.5);
            Imgproc.cvtColor(d, d, Imgproc.COLOR_BGR2GRAY);
            if (type == CardScanActivity.MODE_THIRTY_SEVEN) {
                // Sharpening kernel with 5 at the centre, -1 at the four edge neighbours and 0 at
                // the corners. Its weights sum to 1, so a flat area keeps its value (5x100 - 4x100
                // = 100) while edges are exaggerated.
                Mat sharpenKernel = new Mat(3, 3, CvType.CV_32FC1);
                sharpenKernel.setTo(Scalar.all(0.0));
                sharpenKernel.put(1, 1, 5.0);
                sharpenKernel.put(0, 1, -1.0);
                sharpenKernel.put(2, 1, -1.0);
                sharpenKernel.put(1, 0, -1.0);
                sharpenKernel.put(1, 2, -1.0);
                Imgproc.filter2D(d, d, d.depth(), sharpenKernel);
            }
            // With block size 15 and constant 25, a pixel turns white only when it is more than 25
            // levels darker than the mean of its 15x15 neighbourhood, so dark text becomes white
            // on black.
            Imgproc.adaptiveThreshold(d, d, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 15, 25);
            // Threshold 0 with the inverse flag maps every non-zero pixel to 0 and every zero
            // pixel to 255. This turns the mask back into dark text on a white page for Tesseract.
            Imgproc.threshold(d, d, 0, 255, Imgproc.THRESH_BINARY_INV);
        } else if (preprocess == CardScanActivity.MODE_TWENTY_FIVE) {
            // Stronger smoothing (diameter 29, sigmas 58 and 14.5) followed by greyscale, with no
            // thresholding. This chain uses RGB2GRAY where the others use BGR2GRAY, and the two
            // weight red and blue the opposite way round.
            Imgproc.bilateralFilter(roi, d, 29, 58, 14.5);
            Imgproc.cvtColor(d, d, Imgproc.COLOR_RGB2GRAY);
        } else if (preprocess == CardScanActivity.MODE_TWENTY_FOUR) {
            // Types MODE_ONE, MODE_THIRTY_FOUR, MODE_THIRTY_SEVEN and MODE_THIRTY_EIGHT get a
            // binarised crop. Other types fall to the branch below.
            if (type == CardScanActivity.MODE_ONE || type == CardScanActivity.MODE_THIRTY_FOUR || type == CardScanActivity.MODE_THIRTY_SEVEN || type == CardScanActivity.MODE_THIRTY_EIGHT) {
                Imgproc.bilateralFilter(roi, d, 29, 58, 14.5);
                Imgproc.cvtColor(roi, d, Imgproc.COLOR_BGR2GRAY);
                Imgproc.cvtColor(roi, d, Imgproc.COLOR_BGR2GRAY);
                if (type == CardScanActivity.MODE_THIRTY_FOUR || type == CardScanActivity.MODE_THIRTY_SEVEN) {
                    Mat sharpenKernel = new Mat(3, 3, CvType.CV_32FC1);
                    sharpenKernel.setTo(Scalar.all(0.0));
                    sharpenKernel.put(1, 1, 5.0);
                    sharpenKernel.put(0, 1, -1.0);
                    sharpenKernel.put(2, 1, -1.0);
                    sharpenKernel.put(1, 0, -1.0);
                    sharpenKernel.put(1, 2, -1.0);
                    Imgproc.filter2D(d, d, d.depth(), sharpenKernel);
                }
                // The first Otsu pass picks a threshold from the crop's histogram and inverts it,
                // so dark text turns white. The second pass sees only 0 and 255, splits them and
                // inverts again, leaving black text on a white binary image.
                Imgproc.threshold(d, d, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
                Imgproc.threshold(d, d, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);


                // For MODE_THIRTY_FOUR, the white background is dilated with a 2x3 cross. This
                // thins the black strokes by about a pixel and separates characters that touch.
                if (type == CardScanActivity.MODE_THIRTY_FOUR) {
                    Mat element = new Mat();
                    element = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(2, 3), new Point(1, 1));
                    Imgproc.dilate(d, d, element);

                }

            } else {
                // Other types keep the smoothed colour crop. MODE_THIRTY_NINE instead gets a
                // greyscale, Otsu-inverted crop taken from the unsmoothed roi.
                Imgproc.bilateralFilter(roi, d, 29, 58, 14.5);
                if (type == CardScanActivity.MODE_THIRTY_NINE) {
                    Imgproc.cvtColor(roi, d, Imgproc.COLOR_BGR2GRAY);
                    Imgproc.threshold(d, d, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
                }

            }
        } else if (preprocess == CardScanActivity.MODE_TWENTY_TWO) {
            Mat blurMat = new Mat();
            Mat dst = new Mat();
            Imgproc.cvtColor(roi, blurMat, 89);
            // A 3x3 median removes isolated speckles before Otsu chooses one global threshold,
            // without inversion.
            Imgproc.medianBlur(blurMat, dst, 3);
            Imgproc.threshold(dst, d, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);


        } else if (preprocess == CardScanActivity.MODE_TWENTY_THREE) {
            Mat gradient_x = new Mat();
            Mat gradient_y = new Mat();
            Mat maximum = new Mat();
            Mat filter = new Mat();
            Mat final_mat = new Mat();
            Mat k = new Mat();
            // Chain: smooth, convert to greyscale, equalise the histogram, smooth again, then set
            // pixels above 50 to white. The 7x7 Gaussian blur followed by a 220 threshold darkens
            // any pixel near a dark stroke, so strokes widen and small gaps between them close.
            Imgproc.bilateralFilter(roi, final_mat, 11, 22, 5.5);
            Imgproc.cvtColor(final_mat, k, Imgproc.COLOR_BGR2GRAY);
            Imgproc.equalizeHist(k, gradient_x);

            Imgproc.bilateralFilter(gradient_x, gradient_y, 9, 18, 4.5);
            Imgproc.threshold(gradient_y, maximum, 50, 255, Imgproc.THRESH_BINARY);
            Imgproc.GaussianBlur(maximum, filter, new Size(7, 7), 0, 0);
            Imgproc.threshold(filter, d, 220, 255, Imgproc.THRESH_BINARY);
        }


        // Engine choice: MODE_EIGHT read with MODE_ELEVEN uses the number pack; MODE_FOUR uses
        // OCR-B with a fixed whitelist of digits, capitals and MRZ punctuation; MODE_THIRTY_FIVE
        // uses the Thai pack. Every other type goes to the English engine, whose whitelist follows
        // mode.
        if ((type == CardScanActivity.MODE_EIGHT) && (mode == CardScanActivity.MODE_ELEVEN)) {
            // The bitmap takes d's size. OpenCV's matToBitmap accepts 8-bit Mats with one, three
            // or four channels, which covers every chain above.
            Bitmap destBitmap = Bitmap.createBitmap(d.cols(), d.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(d, destBitmap);
            numOcr.setImage(destBitmap);
            result = numOcr.getUTF8Text();
            api = numOcr;
        } else if (type == CardScanActivity.MODE_FOUR) {
            ocrbOcr.setVariable("tessedit_char_whitelist", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.'");
            Bitmap destBitmap = Bitmap.createBitmap(d.cols(), d.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(d, destBitmap);
            ocrbOcr.setImage(destBitmap);
            result = ocrbOcr.getUTF8Text();
            api = ocrbOcr;
        } else if (type == CardScanActivity.MODE_THIRTY_NINE) {
            Bitmap destBitmap = Bitmap.createBitmap(d.cols(), d.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(d, destBitmap);
            genericOcr.setImage(destBitmap);
            result = genericOcr.getUTF8Text();
            api = genericOcr;

        } else if (type == CardScanActivity.MODE_THIRTY_FIVE) {
            //Thai text
            Bitmap destBitmap = Bitmap.createBitmap(d.cols(), d.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(d, destBitmap);
            thaiOcr.setImage(destBitmap);
            result = thaiOcr.getUTF8Text();
            api = thaiOcr;


        } else {

            // MODE_ELEVEN allows digits and the dash; MODE_TWELVE allows digits, capitals and the
            // punctuation - < / . '; MODE_THIRTEEN_ALT allows the same without digits;
            // MODE_THIRTY_SIX adds lower case. A mode matching none of these sets no whitelist in
            // this call.
            if (mode == CardScanActivity.MODE_ELEVEN) {
                engOcr.setVariable("tessedit_char_whitelist", "0123456789-");

            } else if (mode == CardScanActivity.MODE_TWELVE) {
                engOcr.setVariable("tessedit_char_whitelist", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.'");

            } else if (mode == CardScanActivity.MODE_THIRTEEN_ALT) {
                engOcr.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ-</.'");

            } else if (mode == CardScanActivity.MODE_THIRTY_SIX) {
                engOcr.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-</.'");

            }
            Bitmap destBitmap = Bitmap.createBitmap(d.cols(), d.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(d, destBitmap);
            engOcr.setImage(destBitmap);
            result = engOcr.getUTF8Text();
            api = engOcr;
        }
        // clear drops the image and the recognition results so the engine can take the next crop;
        // the engine itself stays initialised.
        api.clear();

        // Native pixel buffers are freed now instead of waiting for garbage collection, because
        // every box of every scan allocates new crops.
        roi.release();
        d.release();

        return result;
    }

    /**
     * Builds candidate ID strings from the colour and grey readings of a box and compares them. If
     * they have equal length but the characters at positions 2 and 3 do not form 01 to 12, the box
     * is read again with median-blur Otsu preprocessing. It is also read again if their lengths
     * differ, neither has 12 characters and set is not MODE_THIRTY_FOUR. A candidate is then
     * picked into icArray: a 12-character one wins, otherwise the strictly longest. The last two
     * characters of each reading are not scanned, and readings of two characters or fewer
     * contribute nothing.
     */
    private void fixIcDigits(String result, String tessResGrey, String tessResBgr, Rect textBox, Mat mat, int set) {
        String icArray = "";
        String icArraygrey = "";
        // dash count shared by both readings
        int h = 0;
        if (result.length() > 2) {
            for (int i = 0; i < result.length() - 2; i++) {
                if (result.substring(i, i + 1).equals(Character.valueOf('-'))) {
                    h++;
                } else if (!result.substring(i, i + 1).equals(Character.valueOf(' '))) {
                    icArray = icArray + result + result.substring(i, i + 1).toString();
                }
            }
        }
        if (tessResGrey.length() > 2) {
            for (int i = 0; i < tessResGrey.length() - 2; i++) {
                if (tessResGrey.substring(i, i + 1).equals(Character.valueOf('-'))) {
                    h++;
                } else if (!tessResGrey.substring(i, i + 1).equals(Character.valueOf(' '))) {
                    icArraygrey = icArraygrey + tessResGrey.substring(i, i + 1).toString();
                }
            }
        }

        if (icArray.length() == icArraygrey.length()) {
            // The range test passes, and no second reading is made, only when position 2 is 0 with
            // position 3 from 1 to 9, or position 2 is 1 with position 3 from 0 to 2. For example,
            // 900512 has 05 and is kept, while 901312 has 13 and is read again. icArray needs at
            // least four characters with a digit at position 3, or substring or parseLong throws.
            if (((!icArray.substring(2, 3).equals("0") || (Long.parseLong(icArray.substring(3, 4).toString()) < 1)) ||
                    (Long.parseLong(icArray.substring(3, 4).toString()) > 57)) &&
                    ((!icArray.substring(2, 3).toString().equals("1") ||
                            (Long.parseLong(icArray.substring(3, 4).toString()) < 0)) ||
                            (Long.parseLong(icArray.substring(3, 4).toString()) > 2))) {

                String secondResult = recognizeRegion(textBox, mat, CardScanActivity.MODE_ELEVEN, CardScanActivity.MODE_TWENTY_TWO,
                        CardScanActivity.MODE_THIRTY_ONE, set);
                String secondIc = "";
                if (secondResult.length() > 2) {
                    for (int i = 0; i < secondResult.length() - 2; i++) {
                        if (!secondResult.substring(i, i + 1).equals(" ") && !secondResult.substring(i, i + 1).equals("-")) {
                            secondIc = secondIc + secondResult.substring(i, i + 1);
                        }
                    }
                }

                // In this branch both readings have the same length, so neither is strictly
                // longest and the second reading always replaces icArray.
                if (secondIc.length() == 12 || !(((icArray.length() > icArraygrey.length()) && (icArray.length() > secondIc.length())) ||
                        ((icArraygrey.length() > icArray.length()) && (icArraygrey.length() > secondIc.length())))) {
                    icArray = secondIc;
                }
            } else if (h < 0) {
                icArray = icArraygrey;
            }
        } else {
            // The lengths differ here: a 12-character reading is accepted as it is, with the
            // colour reading checked first.
            if (icArray.length() == 12) {
                // already complete
            } else if (icArraygrey.length() == 12) {
                icArray = icArraygrey;
            } else if (set == CardScanActivity.MODE_THIRTY_FOUR) {
                if (icArray.length() > icArraygrey.length()) {
                    // do nothing
                } else {
                    if (icArraygrey.length() > icArray.length()) {
                        icArray = icArraygrey;
                    } else {
                        icArray = tessResBgr;
                    }
                }
            } else {
                String secondResult = recognizeRegion(textBox, mat, CardScanActivity.MODE_ELEVEN, CardScanActivity.MODE_TWENTY_TWO,
                        CardScanActivity.MODE_THIRTY_ONE, set);
                String secondIc = "";
                if (secondResult.length() > 2) {
                    for (int i = 0; i < secondResult.length() - 2; i++) {
                        if (!secondResult.substring(i, i + 1).equals(" ") && !secondResult.substring(i, i + 1).equals("-")) {
                            secondIc = secondIc + secondResult.substring(i, i + 1);
                        }
                    }
                }

                // A 12-character second reading wins. Otherwise the colour reading stays only if
                // it is strictly longer than both others, then the grey reading if it is strictly
                // longer than both, else the second reading. Example: lengths 10, 11 and 9 keep
                // the grey reading.
                if (secondIc.length() == 12) {
                    icArray = secondIc;
                } else if (!((icArray.length() > icArraygrey.length()) && (icArray.length() > secondIc.length()))) {
                    if ((icArraygrey.length() > icArray.length()) && (icArraygrey.length() > secondIc.length())) {
                        icArray = icArraygrey;
                    } else {
                        icArray = secondIc;
                    }
                }
            }
        }
        if (icArray.length() > 6) {
            if (icArray.substring(4, 5).equals("8")) {
                icArray.replace(icArray.substring(4, 5), "3");
            } else if (icArray.substring(4, 5).equals("7")) {
                icArray.replace(icArray.substring(4, 5), "4");
            } else if (icArray.substring(4, 5).equals("9") || icArray.substring(4, 5).equals("6")) {
                icArray.replace(icArray.substring(4, 5), "0");
            }

            if (icArray.substring(2, 2).equals("2") ||
                    icArray.substring(2, 3).equals("3") ||
                    icArray.substring(2, 3).equals("5") ||
                    icArray.substring(2, 3).equals("6") ||
                    icArray.substring(2, 3).equals("8") ||
                    icArray.substring(2, 3).equals("9") ||
                    icArray.substring(2, 3).equals("0")) {
                icArray.replace(icArray.substring(2, 3), "0");
            } else if (icArray.substring(2, 3).equals("4") || icArray.substring(2, 3).equals("7") || icArray.substring(2, 3).equals("1")) {
                icArray.replace(icArray.substring(2, 3), "1");
            }

            if (icArray.substring(2, 3).equals("1")) {
                if (icArray.substring(3, 4).equals("7") || icArray.substring(3, 4).equals("5") ||
                        icArray.substring(3, 4).equals("2")) {
                    icArray.replace(icArray.substring(3, 4), "2");
                } else if (icArray.substring(3, 4).equals("4") || icArray.substring(3, 3).equals("1")) {
                    icArray.replace(icArray.substring(3, 4), "1");
                } else {
                    icArray.replace(icArray.substring(3, 4), "0");
                }
            }
        }
    }

    /**
     * For MODE_ONE only, joins each box whose top lies strictly between y 320 and 350 with the
     * first box that starts within 5 px of its bottom. The joined box adds the other's height and
     * widens to the larger width. For any other set the range (0, 0) is empty, so nothing changes.
     * Rects are edited in place and none are removed, so the absorbed box stays in the list.
     */
    private static void mergeNearbyBoxes(List<Rect> textList, int set) {
        int mergeMinDisMin = 0;
        int mergeMinDisMax = 0;
        if (set == CardScanActivity.MODE_ONE) {
            mergeMinDisMin = 320;
            mergeMinDisMax = 350;
        } else {
            mergeMinDisMin = 0;
            mergeMinDisMax = 0;
        }
        for (int i = 0; i < textList.size(); i++) {
            if (textList.get(i).y > mergeMinDisMin && textList.get(i).y < mergeMinDisMax) {
                // The partner loop stops one short of the end, so the last box in the list is
                // never absorbed.
                for (int j = 0; j < textList.size() - 1; j++) {
                    if (j == i) {
                        continue;
                    }
                    int k = textList.get(i).y + textList.get(i).height;
                    // m is the gap between box i's bottom and box j's top; -5 <= m < 5 counts as
                    // touching. Example: box i at y 330 with height 25 ends at 355, and box j at y
                    // 358 gives m = -3, so i's height grows by j's height.
                    int m = k - textList.get(j).y;
                    if (m >= -5 && m < 5) {
                        textList.get(i).height = textList.get(i).height + textList.get(j).height;
                        if (textList.get(i).width < textList.get(j).width) {
                            textList.get(i).width = textList.get(j).width;
                        }
                        // Setting j past the end stops the search after the first merge.
                        j = textList.size() + 1;
                    }
                }
            }
        }
    }

    /**
     * Finds text-like blobs in mat and appends their bounding Rects to boxes, in contour order.
     * Edges are extracted with Sobel for MODE_FOUR, otherwise with an adaptive threshold plus a
     * morphological gradient. They are binarised with Otsu, then closed with a wide kernel so
     * neighbouring letters fuse into word or line blobs. A blob is kept when its filled contour
     * covers enough of its bounding box and both sides exceed 6 px. All drawing goes onto a local
     * clone, so mat is left unchanged.
     */
    private static void findTextBoxes(Mat mat, ArrayList boxes, int mode) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat bgr_gray = new Mat();
        Mat blured = new Mat();
        Mat threshold = new Mat();
        Mat connected = new Mat();
        Mat hierarchy = new Mat();
        Mat lastImg = new Mat();

        Mat src = mat.clone();
        Imgproc.cvtColor(src, bgr_gray, Imgproc.COLOR_BGR2GRAY);
        Mat morphKernel = new Mat();
        Mat connectedFinal = new Mat();
        Imgproc.GaussianBlur(bgr_gray, blured, new Size(3, 3), 0, 0);
        if (mode == CardScanActivity.MODE_FOUR) {
            // Mixed first derivative in x and y, with kernel 3 and scale 1.5, into 16-bit signed
            // so negative responses survive; convertScaleAbs then folds them into 8-bit
            // magnitudes.
            Imgproc.Sobel(blured, morphKernel, CvType.CV_16S, 1, 1, 3, 1.5, 0, Core.BORDER_DEFAULT);

            Core.convertScaleAbs(morphKernel, threshold);

        } else {
            morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(3, 3));
            // The inverted adaptive threshold makes dark strokes white, and the 3x3 elliptical
            // gradient (dilation minus erosion) then keeps only their outlines.
            Imgproc.adaptiveThreshold(blured, blured, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 15, 25);
            Imgproc.morphologyEx(blured, threshold, Imgproc.MORPH_GRADIENT, morphKernel);
        }
        // Otsu picks one global cut-off for whichever edge map was built above.
        Imgproc.threshold(threshold, lastImg, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

        // Closing kernel per mode: a 21x3 rectangle for MODE_FOUR and MODE_EIGHT, a 15x1 rectangle
        // after a dilate and a small erode for MODE_THIRTEEN, and a 19x3 cross otherwise. Wide,
        // short kernels bridge the gaps between letters on a line without merging lines stacked
        // above each other.
        if (mode == CardScanActivity.MODE_FOUR || mode == CardScanActivity.MODE_EIGHT) {
            morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(21, 3));
        } else if (mode == CardScanActivity.MODE_THIRTEEN) {
            morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(15, 1));
            Imgproc.dilate(lastImg, lastImg, morphKernel);
            Imgproc.erode(lastImg, lastImg, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2)));
        } else {
            morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, new Size(19, 3));
        }
        Imgproc.morphologyEx(lastImg, connected, Imgproc.MORPH_CLOSE, morphKernel);

        Mat rectImg = Mat.zeros(lastImg.size(), CvType.CV_8UC1);
        // RETR_CCOMP also returns hole contours, so the inner outlines of letters can appear as
        // separate candidates and pass through the same tests.
        Imgproc.findContours(connected, contours, new Mat(new Size(0, 0), CvType.CV_8UC1, new Scalar(0)), Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE, new Point(0, 0));

        if (contours.size() > 0) {
            for (int i = 0; i < contours.size(); i++) {
                // draw each contour
                Rect textBox = Imgproc.boundingRect(contours.get(i));
                // ROI is a view into rectImg. It is zeroed before the contour is drawn so that
                // filled areas of earlier contours inside this box do not count, and countNonZero
                // sees only the current contour.
                Mat ROI = new Mat(rectImg, textBox);
                ROI.setTo(new Scalar(0.0, 0.0, 0.0));
                Imgproc.drawContours(rectImg, contours, i, new Scalar(255, 255, 255), Imgproc.FILLED);

                double h = Core.countNonZero(ROI);

                // The fill ratio is filled pixels over box area. Example: a 100x20 box with 1000
                // filled pixels gives 0.5 and is kept under the default 0.45. A diagonal sliver
                // filling 400 pixels gives 0.2 and is dropped even under the 0.3 limit used for
                // MODE_FOUR, MODE_THIRTY_FOUR and MODE_THIRTY_NINE.
                double ratio = h / (double) (textBox.width * textBox.height);
                double minRatio = 0.45;
                if (mode == CardScanActivity.MODE_FOUR || mode == CardScanActivity.MODE_THIRTY_FOUR || mode == CardScanActivity.MODE_THIRTY_NINE) {
                    minRatio = 0.3;
                }
                if ((ratio > minRatio) && (textBox.height > 6 && textBox.width > 6)) {

                    Scalar color = new Scalar(0, 255, 0);
                    // For MODE_THIRTY_NINE only: if the next contour's right edge lies 6 to 19 px
                    // from this box's left edge, the two are joined and the next contour is
                    // skipped. Example: this box at x 200 with width 100, and the next at x 120
                    // with width 70, ending at 190, gives a gap of 10. The box becomes x 120 with
                    // width 180, covering 120 to 300.
                    if ((i + 1) < contours.size()) {
                        Rect textBoxTow = Imgproc.boundingRect(contours.get(i + 1));
                        int e = 20;
                        if ((Math.abs((textBoxTow.x + textBoxTow.width) - textBox.x) < e) && (Math.abs((textBoxTow.x + textBoxTow.width) - textBox.x) > 5)) {

                            if (mode == CardScanActivity.MODE_THIRTY_NINE) {
                                textBox.x = textBoxTow.x;
                                textBox.width = textBox.width + textBoxTow.width + 10;
                                Point p1 = new Point(textBox.x, textBox.y);
                                Point p2 = new Point(textBox.x + textBox.width, textBox.y + textBox.height);
                                i = i + 1;
                                Imgproc.rectangle(src, p1, p2, color);
                            }

                        }
                    }
                    Imgproc.rectangle(src, new Point(textBox.x, textBox.y), new Point(textBox.x + textBox.width, textBox.y + textBox.height), color);
                    boxes.add(textBox);


                }
            }
        }
    }

    /**
     * Returns a copy of text with the character at index replaced; index must lie inside the
     * string, or StringBuilder throws.
     */
    private static String replaceCharAt(String text, int index, char c) {
        StringBuilder builder = new StringBuilder(text);
        builder.setCharAt(index, c);
        return builder.toString();
    }

    /**
     * Reads a Malaysian card by fixed positions: the ID near (30, 110), the name block near (30,
     * 320) and, on the new layout, an address from another box near x 30. The list can grow during
     * the walk, because tall name boxes are split into sub-boxes and a default name box may be
     * appended. The loop re-reads size on each pass, so appended boxes are processed in the same
     * walk. Nationality is always set to MALAYSIA.
     */
    private void parseMalaysianCard(Mat mat, List list, OCRCardDetails result, int modes) {
        result.name = "";
        boolean isModify = false;
        for (int i = 0; i < list.size(); i++) {
            // Each box is padded by 2 px on every side, and the position tests below compare the
            // padded corner.
            int x = ((Rect) list.get(i)).x - 2;
            int y = ((Rect) list.get(i)).y - 2;
            int w = ((Rect) list.get(i)).width + 4;
            int h = ((Rect) list.get(i)).height + 4;
            Rect tb = new Rect(x, y, w, h);
            // A padded box with its top between 291 and 319, near x 30 and taller than 40 px, is
            // re-detected on its own. Sub-boxes of at least 21x14 px are appended in full-image
            // coordinates, with 2 px of extra width.
            if (y > 290 && y < 320 && Math.abs(x - 30) < 20) {
                if (tb.height > 40) {
                    Mat roi = new Mat();
                    // submat shares pixels with mat, but findTextBoxes works on a clone, so the
                    // card image is not altered.
                    roi = mat.submat(tb);
                    ArrayList<Rect> arrayList = new ArrayList<>();
                    findTextBoxes(roi, arrayList, modes);
                    for (int f = 0; f < arrayList.size(); f++) {
                        if (arrayList.get(f).width > 20 && arrayList.get(f).height > 13) {
                            arrayList.get(f).x = arrayList.get(f).x + tb.x;
                            arrayList.get(f).y = arrayList.get(f).y + tb.y;
                            arrayList.get(f).width = arrayList.get(f).width + 2;
                            list.add(arrayList.get(f));
                        }
                    }
                }
            }
            // x1 is the offset from column 30, so |x1| < 20 accepts a padded x from 11 to 49.
            // Example: a box at x 32, y 115 pads to (30, 113) and is read as the ID with the
            // digits-and-dash whitelist; the dashes are then removed.
            int x1 = x - 30;
            if ((Math.abs(x1) < 20) && (Math.abs(y - 110) < 20)) {
                result.ic = recognizeRegion(tb, mat, CardScanActivity.MODE_ELEVEN, CardScanActivity.MODE_TWENTY_ONE,
                        CardScanActivity.MODE_THIRTY_ONE, modes).replace("-", "");
            } else if (Math.abs(x1) < 20 && Math.abs(y - 320) < 20) {
                int mode;
                String resultEng;
                // The new layout reads the name block with digits allowed, because its later lines
                // become the address; the old layout allows only capitals and punctuation.
                if (isNewIcLayout) {
                    resultEng = recognizeRegion(tb, mat, CardScanActivity.MODE_TWELVE,
                            CardScanActivity.MODE_TWENTY_ONE, CardScanActivity.MODE_THIRTY_ONE, modes);
                    mode = CardScanActivity.MODE_TWELVE;
                } else {
                    resultEng = recognizeRegion(tb, mat, CardScanActivity.MODE_THIRTEEN_ALT,
                            CardScanActivity.MODE_TWENTY_ONE, CardScanActivity.MODE_THIRTY_ONE, modes);
                    mode = CardScanActivity.MODE_THIRTEEN_ALT;
                }
                // A second reading of the same box goes through the Otsu chain; the two readings
                // are then compared by how many useful characters they hold.
                String secondMode = recognizeRegion(tb, mat, mode, CardScanActivity.MODE_TWENTY_FOUR,
                        CardScanActivity.MODE_THIRTY_ONE, modes);
                String name1 = "";
                String name2 = "";
                int nameOne = 0;
                int nameStart = 0;
                if (resultEng.length() > 2) {
                    for (int a = 0; a < resultEng.length() - 2; a++) {
                        if (!resultEng.substring(a, a + 1).equals(" ") && !resultEng.substring(a, a + 1).equals("-")) {
                            name1 = name1 + resultEng.substring(a, a + 1).toString();
                        }
                    }
                }

                if (secondMode.length() > 2) {
                    for (int a = 0; a < secondMode.length() - 2; a++) {
                        if (!secondMode.substring(a, a + 1).equals(" ") && !secondMode.substring(a, a + 1).equals("-")) {
                            name2 = name2 + secondMode.substring(a, a + 1).toString();
                        }
                    }
                }

                // The counts exclude spaces, dashes and the last two characters. Ties go to the
                // first reading: 14 against 12, and 12 against 12, both keep resultEng.
                if (name1.length() >= name2.length()) {
                    secondMode = resultEng;
                }

                // text before the second line break is the name, the rest is the address
                String nameText = "";
                String addressText = "";
                // Line breaks are walked in order. The first one becomes a space and stays in the
                // name. From the second on, each becomes a comma, a doubled break becomes a comma
                // and a space, and text from that comma onwards goes to addressText. A doubled
                // break in the last two positions ends the walk. Example: ALI BIN ABU\nNO 1
                // JALAN\nKL\n\n gives the name ALI BIN ABU NO 1 JALAN and the address ,KL.
                if (secondMode.length() >= 2) {
                    for (int a = 0; a < secondMode.length(); a++) {
                        if (secondMode.substring(a, a + 1).equals("\n")) {
                            if (secondMode.substring(a + 1, a + 2).equals("\n")) {
                                if (a == secondMode.length() - 2) {
                                    break;
                                }
                                secondMode = replaceCharAt(secondMode, a, ',');
                                secondMode = replaceCharAt(secondMode, a + 1, ' ');
                            } else {
                                secondMode = replaceCharAt(secondMode, a, ',');
                            }
                            if (nameOne == 0) {
                                secondMode = replaceCharAt(secondMode, a, ' ');
                            }
                            if (nameOne > 0) {
                                nameStart = 1;
                            }
                            nameOne++;
                        }

                        if (nameStart == 1) {
                            addressText = addressText + secondMode.substring(a, a + 1);
                        } else {
                            secondMode.substring(a, a + 1);
                            nameText = nameText + secondMode.substring(a, a + 1);
                        }
                    }
                }
                String name = "";
                // Names of two characters or fewer are discarded; longer ones lose their dashes.
                if (nameText.length() > 2) {
                    for (int a = 0; a < nameText.length(); a++) {
                        if (!nameText.substring(a, a + 1).equals("-")) {
                            name = name + nameText.substring(a, a + 1);
                        }
                    }
                }

                // Literal replacements map AIL or NL to A/L and AIP or NP to A/P wherever they
                // occur in the text, and dots are stripped. A name already set by an earlier box
                // in this walk ends up after the new one.
                if (!(result.name.isEmpty())) {
                    result.name = name.replace("AIL", "A/L").replace("NL", "A/L").replace("AIP", "A/P")
                            .replace("NP", "A/P").replace(".", "") + " " + result.name;
                } else {
                    result.name = name.replace("AIL", "A/L").replace("NL", "A/L").replace("AIP", "A/P")
                            .replace("NP", "A/P").replace(".", "");
                }
                result.name = result.name.replace("\n", " ");

                if (isNewIcLayout) {
                    // Cleared here so that no later box in this call reads an address again.
                    isNewIcLayout = false;
                    String address = addressText;
                    for (int a = 0; a < address.length() - 2; a++) {
                        if (address.substring(a, a + 1).equals('\n')) {
                            address.replace(address.substring(a, a + 1), ",");
                            if (address.substring(a + 1, a + 1).equals('\n')) {
                                address.replace(address.substring(a, a + 1), " ");
                            }

                        }
                    }
                    result.address = address;
                }
            } else {
                // Address fallback for the new layout. While the flag is still set, the first box
                // near x 30 that is neither the ID nor the name triggers a read of a strip 400 px
                // wide. The strip starts at that box's x and runs from row 0 down to the image
                // height less 2 px; the final two characters of the text are then dropped.
                // Example: a padded x of 28 reads columns 28 to 427.
                if (isNewIcLayout && (Math.abs(x1) < 20) && (y > 0)) {
                    isNewIcLayout = false;
                    String address = "";
                    int x11 = ((Rect) list.get(i)).x - 2;
                    int y2 = 0;
                    int w2 = 400;
                    int h2 = mat.rows() - 2;
                    Rect newresult = new Rect(x11, y2, w2, h2);
                    address = recognizeRegion(newresult, mat, CardScanActivity.MODE_TWELVE, CardScanActivity.MODE_TWENTY_FOUR,
                            CardScanActivity.MODE_THIRTY_ONE, modes);
                    if (address.length() > 2) {
                        address = address.substring(0, address.length() - 1);
                        address = address.substring(0, address.length() - 1);
                    }
                    for (int a = 0; a < address.length() - 2; a++) {
                        if (address.substring(a, a + 1).equals('\n')) {
                            address.substring(a, a + 1).replace(address.substring(a, a + 1), ",");
                            if (address.substring(a, a + 1).equals('\n')) {
                                address.substring(a, a + 1).replace(address.substring(a, a + 1), " ");
                            }
                        }
                    }
                    result.address = address;

                }
            }


            // no name found: retry once with a default name region
            if (i == list.size() - 1 && result.name.isEmpty() && isModify == false) {
                // The default box pads to (27, 318, 304, 54). Its padded height exceeds 40, so it
                // is split into sub-boxes as well; with x1 at -3 and y 2 px from 320, it also
                // takes the name branch on the next pass.
                x = 29;
                y = 320;
                w = 300;
                h = 50;
                isModify = true;
                list.add(new Rect(x, y, w, h));
            }

        }
        result.nationality = "MALAYSIA";
    }

    /**
     * Reads a card whose ID box sits near (470, 185) and whose country, name and address boxes
     * line up near x 282. Name parts come from boxes near y 96 and y 120, and the y-96 text always
     * ends up in front, whichever box is met first. On the new layout, a box near (282, 328)
     * starts an address strip. The name starts empty; the other fields keep their incoming values
     * unless a matching box is found.
     */
    private void parseSecondCardLayout(Mat mat, List list, OCRCardDetails result, int mode) {
        String name = "";
        result.name = "";
        for (int i = 0; i < list.size(); i++) {
            int x = ((Rect) list.get(i)).x - 2;
            int y = ((Rect) list.get(i)).y - 2;
            int w = ((Rect) list.get(i)).width + 4;
            int h = ((Rect) list.get(i)).height + 4;
            Rect tb = new Rect(x, y, w, h);
            if (Math.abs(x - 470) < 25 && Math.abs(y - 185) < 25) {
                String country = "";
                // Searches the whole list for a box near x 282, on the same row as the ID box
                // within 25 px and narrower than 200 px, and reads it in capitals as the country.
                // MALAVSIA is reported as MALAYSIA, and any other text is taken as it is. Only the
                // first such box is used.
                for (int a = 0; a < list.size(); a++) {
                    int x1 = ((Rect) list.get(a)).x - 2;
                    int y1 = ((Rect) list.get(a)).y - 2;
                    int w1 = ((Rect) list.get(a)).width + 4;
                    int h1 = ((Rect) list.get(a)).height + 4;
                    Rect newresult = new Rect(x1, y1, w1, h1);
                    if ((Math.abs(x1 - 282) < 25) && (Math.abs((y1) - y) < 25) && (w1 < 200)) {
                        country = recognizeRegion(newresult, mat, CardScanActivity.MODE_THIRTEEN_ALT, CardScanActivity.MODE_TWENTY_FIVE, CardScanActivity.MODE_THIRTY_ONE, mode);
                        if (country.length() > 2) {
                            String trimmed = country.replace("\n", country.substring(0, country.length() - 1));
                            country = trimmed.replace("\n", trimmed.substring(0, trimmed.length() - 1));
                        }
                        if (country.equals("MALAVSIA")) {
                            result.nationality = "MALAYSIA";
                        } else {
                            result.nationality = country;
                        }
                        break;
                    }
                }

                if (country == "MALAYSIA") {
                    recognizeRegion(tb, mat, CardScanActivity.MODE_ELEVEN, CardScanActivity.MODE_TWENTY_FIVE, CardScanActivity.MODE_THIRTY_ONE, mode);
                    fixIcDigits("", "", "", tb, mat, mode);
                    result.ic = "";
                    result.nationality = "MALAYSIA";
                } else {

                    // The ID is read with digits, capitals and punctuation allowed, using the
                    // smoothing-and-greyscale chain without thresholding.
                    result.ic = recognizeRegion(tb, mat, CardScanActivity.MODE_TWELVE, CardScanActivity.MODE_TWENTY_FIVE, CardScanActivity.MODE_THIRTY_ONE, mode);
                }
            } else {

                // The name part near y 96 goes in front of any name already set, and the part near
                // y 120 goes after it. Example: if the y-120 box reads BIN ABU first, the y-96 box
                // reading ALI then makes ALI BIN ABU.
                if (Math.abs(x - 282) < 25 && Math.abs(y - 96) < 25) {
                    String name2 = recognizeRegion(tb, mat, CardScanActivity.MODE_THIRTEEN_ALT, CardScanActivity.MODE_TWENTY_FIVE,
                            CardScanActivity.MODE_THIRTY_ONE, mode);
                    name2 = name2.replace("AIL", "A/L").replace("NL", "A/L").replace("AIP", "A/P").replace("NP", "A/P");
                    for (int a = 0; a < name2.length(); a++) {
                        name2.substring(a, a + 1).equals('\n');
                    }

                    if (!(result.name.isEmpty())) {
                        name = name2 + " " + result.name;
                        result.name = name;
                    } else {
                        result.name = name2;
                    }

                } else if (Math.abs(x - 282) < 25 && Math.abs(y - 120) < 25) {
                    String name2 = recognizeRegion(tb, mat, CardScanActivity.MODE_THIRTEEN_ALT, CardScanActivity.MODE_TWENTY_FIVE, CardScanActivity.MODE_THIRTY_ONE, mode);
                    for (int a = 0; a < name2.length(); a++) {
                        if (name2.substring(a, a + 1).equals('\n')) {
                            name2.replace(name2.substring(a, a + 1), " ");
                        }
                    }
                    name2 = name2.replace("AIL", "A/L").replace("NL", "A/L").replace("AIP", "A/P").replace("NP", "A/P");
                    if (!(result.name.isEmpty())) {
                        name = result.name + " " + name2;
                        result.name = name;
                    } else {
                        result.name = name2;
                    }
                } else {
                    // New-layout address: boxes near x 282 but 25 px or more from y 328 are
                    // skipped. A box within range starts a strip 400 px wide, from 20 px below its
                    // top to 2 px above the image bottom. Example: a box at y 330 on a 500-row
                    // image reads rows 350 to 497.
                    if (isNewIcLayout && (Math.abs(x - 282) < 25)) {
                        if (Math.abs((y - 328)) >= 25) {
                            continue;
                        } else {
                            String address = "";
                            int x1 = ((Rect) list.get(i)).x - 2;
                            int y1 = ((Rect) list.get(i)).y + 20;
                            int w1 = 400;
                            int h1 = mat.rows() - 2 - y1;
                            Rect newresult = new Rect(x1, y1, w1, h1);
                            address = recognizeRegion(newresult, mat, CardScanActivity.MODE_TWELVE, CardScanActivity.MODE_TWENTY_FIVE,
                                    CardScanActivity.MODE_THIRTY_ONE, mode);
                            // The last two characters of the text that was read are dropped.
                            if (address.length() > 2) {
                                address = address.substring(0, address.length() - 1);
                                address = address.substring(0, address.length() - 1);
                            }
                            for (int a = 0; a < address.length() - 2; a++) {
                                if (address.substring(a, a + 1).equals('\n')) {
                                    address.substring(a, a + 1).replace(address.substring(a, a + 1), ",");
                                    if (address.substring(a, a + 1).equals('\n')) {
                                        address.substring(a, a + 1).replace(address.substring(a, a + 1), " ");
                                    }
                                }
                            }
                            result.address = address;
                        }
                    }
                }
            }

        }
    }

    private void parseMrzCard(Mat mat, List list, OCRCardDetails result, int mode) {
        for (int i = 0; i < list.size() / 2; i++) {
            int sizeRatio = 8;
            // 8 px padding on every side, clamped so that x is not negative and the box ends
            // before mat.cols() - 1 and mat.rows() - 1.
            int x2 = ((Rect) list.get(i)).x - sizeRatio;
            int y2 = ((Rect) list.get(i)).y - sizeRatio;
            int w2 = ((Rect) list.get(i)).width + sizeRatio * 2;
            int h2 = ((Rect) list.get(i)).height + sizeRatio * 2;
            if (x2 < 0) {
                x2 = 0;
            }
            if (w2 + x2 > mat.cols() - 1) {
                w2 = mat.cols() - 1 - x2;
            }
            if (h2 + y2 > mat.rows() - 1) {
                h2 = mat.rows() - 1 - y2;
            }
            Rect newresult = new Rect(x2, y2, w2, h2);

            if ((y2 > 350) && (w2 > 400)) {

                // The crop is recentred to 90 px high, cut at the image bottom. Example: a box at
                // y = 370 with height 20 pads to y2 = 362, and the crop covers rows 317 to 406.
                newresult.y = newresult.y - 45;
                newresult.height = Math.min(90, mat.rows() - newresult.y);

                // Because type is MODE_FOUR, recognizeRegion routes this read to the OCR-B engine
                // with its own whitelist, and the MODE_TWENTY_FOUR chain for that type is
                // smoothing only.
                String resultEng = recognizeRegion(newresult, mat, CardScanActivity.MODE_TWELVE, CardScanActivity.MODE_TWENTY_FOUR,
                        CardScanActivity.MODE_THIRTY_ONE, mode);
                Boolean isSecond = false;
                String icNumber = "";
                String name = "";
                String ic = "";
                String tag;

                // Spaces are dropped. Characters before the first line break form the name line,
                // and the rest form the number line, excluding the final two characters. Later
                // breaks are skipped, so any further lines run together into ic.
                if (resultEng.length() > 2) {
                    for (int a = 0; a < resultEng.length() - 2; a++) {
                        if (resultEng.charAt(a) == ' ') {


                        } else if (resultEng.charAt(a) == '\n') {
                            isSecond = true;
                        } else {

                            if (isSecond) {
                                ic = ic + resultEng.charAt(a);

                            } else {
                                name = name + resultEng.charAt(a);
                            }


                        }

                    }
                }

                if (name.length() > 5) {
                    // In the first MRZ line, positions 0 and 1 hold the document code and 2 to 4
                    // the issuing state, so the name starts at 5.
                    String country = name.substring(2, 5);
                    countryNames.size();
                    // A code missing from countryNames is reported as the three characters that
                    // were read.
                    result.nationality = countryNames.containsKey(country) ? (String) countryNames.get(country) : country;

                    String fullName = "";
                    int collected = 0;
                    // A filler followed by another filler is counted, not copied. A single filler
                    // becomes a space unless more than two doubled fillers were counted before it.
                    // Example: SMITH<<JOHN<PAUL<<<<<< gives SMITH JOHN PAUL; the trailing fillers
                    // only add to the count, and the loop stops two characters short of the end.
                    for (int a = 5; a < name.length() - 2; a++) {
                        if (name.charAt(a) == '<') {
                            if (name.charAt(a + 1) == '<') {
                                collected++;
                            } else {
                                if (collected > 2) {
                                    break;
                                } else {
                                    if (name.charAt(a + 1) == '\n') {
                                        break;
                                    } else {
                                        fullName = fullName + ' ';
                                    }
                                }

                            }

                        } else {

                            // The name field holds letters only, so common misreads are mapped: 6
                            // to G, 2 to Z, 3 or 8 to B, 4 to A, 0 to O and 1 to I.
                            if (name.charAt(a) == '6') {
                                tag = "G";
                                fullName = fullName + tag;
                                tag = "";
                            } else if (name.charAt(a) == '2') {
                                tag = "Z";
                                fullName = fullName + tag;
                                tag = "";
                            } else if ((name.charAt(a) == '3') || (name.charAt(a) == '8')) {
                                tag = "B";
                                fullName = fullName + tag;
                                tag = "";
                            } else if (name.charAt(a) == '4') {
                                tag = "A";
                                fullName = fullName + tag;
                                tag = "";
                            } else if (name.charAt(a) == '0') {
                                tag = "O";
                                fullName = fullName + tag;
                                tag = "";
                            } else if (name.charAt(a) == '1') {
                                tag = "I";
                                fullName = fullName + tag;
                                tag = "";
                            } else {
                                fullName = fullName + name.charAt(a);
                            }
                        }
                    }

                    result.name = fullName;
                }


                // The number is taken only from a second line longer than 12 characters; otherwise
                // result.ic becomes empty. The first character maps 4, 8, 2 and 0 to A, B, Z and
                // D, and later positions map A, B, O or D, and Z back to 4, 8, 0 and 2. Mapped
                // characters are always appended, while other characters are copied until eight
                // are collected. Example: D12345678<... keeps D and seven digits, then takes 8 and
                // stops, giving D12345678.
                if (ic.length() > 12) {

                    for (int a = 0; a < 12; a++) {
                        if (a == 0) {

                            if (ic.charAt(a) == '4') {
                                tag = "A";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else if (ic.charAt(a) == '8') {
                                tag = "B";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else if (ic.charAt(a) == '2') {
                                tag = "Z";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else if (ic.charAt(a) == '0') {
                                tag = "D";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else {

                                icNumber = icNumber + ic.charAt(a);
                            }
                        } else {

                            if (ic.charAt(a) == 'A' && a > 0) {
                                tag = "4";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else if (ic.charAt(a) == 'B') {
                                tag = "8";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else if (ic.charAt(a) == 'O' || ic.charAt(a) == 'D') {
                                tag = "0";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else if (ic.charAt(a) == 'Z') {
                                tag = "2";
                                icNumber = icNumber + tag;
                                tag = "";
                            } else {

                                if (icNumber.length() >= 8) {

                                    if (ic.charAt(a) == '<') {
                                        break;
                                    } else {
                                        if (Character.isDigit(ic.charAt(a))) {
                                            icNumber = icNumber + ic.charAt(a);
                                        } else if (ic.charAt(a) == 'B') {
                                            tag = "8";
                                            icNumber = icNumber + tag;
                                        } else if (ic.charAt(a) == 'O' || ic.charAt(a) == 'D') {
                                            tag = "0";
                                            icNumber = icNumber + tag;
                                        } else if (ic.charAt(a) == 'Z') {
                                            tag = "2";
                                            icNumber = icNumber + tag;
                                        } else {
                                            break;
                                        }
                                    }
                                    // only one character is taken once eight are collected
                                    break;
                                } else {
                                    icNumber = icNumber + ic.charAt(a);
                                }
                            }
                        }

                    }
                }
                result.ic = icNumber;
                // Stops after the first matching box, so at most one MRZ region is read.
                break;

            }
        }
    }


    /**
     * Reads the front of a Thai card, walking the boxes from last to first. It tests two ID
     * positions, near (140, 50) and (350, 50), and two name positions, near (255, 165) and (360,
     * 185). On the new layout, a box near x 30 starts an address strip. When several boxes match,
     * the one with the lowest index decides ic. The name depends on order, because one name branch
     * overwrites the name and the other appends to it. Nationality is always set to THAILAND.
     */
    private void parseThaiCard(Mat mat, List list, OCRCardDetails result, int mode) {
        for (int i = list.size() - 1; i >= 0; i--) {
            int x = ((Rect) list.get(i)).x - 2;
            int y = ((Rect) list.get(i)).y - 2;
            int w = ((Rect) list.get(i)).width + 4;
            int h = ((Rect) list.get(i)).height + 4;
            Rect tb = new Rect(x, y, w, h);
            if (Math.abs(x - 140) < 20 && Math.abs(y - 50) < 20) {
                // The ID crop is moved to a fixed x of 355, its width is divided by 1.6 and its
                // height is set to 50. Example: a padded width of 160 becomes 100.
                tb.x = 355;
                tb.width = (int) (tb.width / 1.6);
                tb.height = 50;
                // Because type is MODE_THIRTY_FOUR, this read goes to the English engine with the
                // digits-and-dash whitelist; spaces and dashes are then removed.
                String resultEng = recognizeRegion(tb, mat, CardScanActivity.MODE_ELEVEN, CardScanActivity.MODE_TWENTY_ONE,
                        CardScanActivity.MODE_THIRTY_ONE, mode);
                String name = "";
                if (resultEng.length() > 2) {
                    for (int a = 0; a < resultEng.length(); a++) {
                        if ((resultEng.charAt(a) == ' ') || (resultEng.charAt(a) == '-')) {
                            continue;
                        } else {
                            name = name + resultEng.charAt(a);
                        }
                    }
                }
                result.ic = name;

            } else if (Math.abs(x - 350) < 20 && Math.abs(y - 50) < 20) {
                tb.height = 50;
                // The same read for the box near (350, 50), but with CLAHE on the lightness
                // channel and the Otsu chain, which for MODE_THIRTY_FOUR also sharpens and
                // dilates.
                String resultEng = recognizeRegion(tb, mat, CardScanActivity.MODE_ELEVEN, CardScanActivity.MODE_TWENTY_FOUR,
                        CardScanActivity.MODE_THIRTY_TWO, mode);
                String name = "";

                if (resultEng.length() > 2) {
                    for (int a = 0; a < resultEng.length(); a++) {
                        if ((resultEng.charAt(a) == ' ') || (resultEng.charAt(a) == '-')) {
                            continue;
                        } else {
                            name = name + resultEng.charAt(a);
                        }
                    }
                }
                result.ic = name;
            } else if (Math.abs(x - 360) < 20 && Math.abs(y - 185) < 20) {
                // Read with upper- and lower-case letters allowed; dashes are removed, and the
                // text is appended after a space to any name already set.
                String resultEng = recognizeRegion(tb, mat, CardScanActivity.MODE_THIRTY_SIX, CardScanActivity.MODE_TWENTY_FOUR,
                        CardScanActivity.MODE_THIRTY_ONE, mode);
                String name1 = "";
                if (resultEng.length() > 2) {
                    for (int a = 0; a < resultEng.length(); a++) {
                        if ((resultEng.charAt(a) == '-')) {
                            continue;
                        } else {
                            name1 = name1 + resultEng.charAt(a);
                        }
                    }
                }
                result.name = result.name + " " + name1;

            } else if (Math.abs(x - 255) < 20 && Math.abs(y - 165) < 20) {
                // The crop is shifted 55 px right and 5 px up and fixed at 270x30. The text then
                // replaces the name, with dots, dashes and apostrophes removed.
                tb.x = tb.x + 55;
                tb.width = 270;
                tb.height = 30;
                tb.y = tb.y - 5;
                String resultEng = recognizeRegion(tb, mat, CardScanActivity.MODE_THIRTY_SIX, CardScanActivity.MODE_TWENTY_FOUR,
                        CardScanActivity.MODE_THIRTY_ONE, mode);
                String name1 = "";
                if (resultEng.length() > 2) {
                    for (int a = 0; a < resultEng.length(); a++) {
                        if ((resultEng.charAt(a) == '.') || (resultEng.charAt(a) == '-') || (resultEng.charAt(a) == '\'')) {
                            continue;
                        } else {
                            name1 = name1 + resultEng.charAt(a);
                        }
                    }
                }
                result.name = name1;

            } else {
                // Address strip as on the Malaysian card: 400 px wide from the box's x, covering
                // rows 0 to the image height less 2. After the last two characters are dropped,
                // each line break becomes a comma and a break right after it becomes a space.
                // Example after the drop: A\nB\n\nC becomes A,B, C.
                if (isNewIcLayout) {
                    int x1 = x - 30;
                    if (Math.abs(x1) < 20 && y > 0) {
                        isNewIcLayout = false;
                        String address = "";
                        int x2 = ((Rect) list.get(i)).x - 2;
                        int y2 = 0;
                        int w2 = 400;
                        int h2 = mat.rows() - 2;
                        Rect newresult = new Rect(x2, y2, w2, h2);
                        address = recognizeRegion(newresult, mat, CardScanActivity.MODE_TWELVE, CardScanActivity.MODE_TWENTY_FOUR,
                                CardScanActivity.MODE_THIRTY_ONE, mode);
                        if (address.length() > 2) {
                            address = address.substring(0, address.length() - 1);
                            address = address.substring(0, address.length() - 1);
                        }

                        for (int a = 0; a < address.length(); a++) {
                            if (address.charAt(a) == '\n') {
                                StringBuilder builderAddress = new StringBuilder(address);
                                builderAddress.setCharAt(a, ',');
                                address = builderAddress.toString();

                                if (address.charAt(a + 1) == '\n') {
                                    StringBuilder buildNewLine = new StringBuilder(address);
                                    buildNewLine.setCharAt(a + 1, ' ');
                                    address = buildNewLine.toString();
                                }
                            }
                        }
                        result.address = address;
                    }
                }
            }
        }
        result.nationality = "THAILAND";
    }

    /**
     * Reads the back of a Thai card, last box first. A box near (430, 285) gives ic, and a box
     * with x within 85 px of 380 and y near 360 gives the name. The ID test comes first, so a box
     * that matches both is read only as the ID. Nationality is always set to THAILAND.
     */
    private void parseThaiBackCard(Mat mat, List list, OCRCardDetails result, int mode) {
        for (int i = list.size() - 1; i >= 0; i--) {
            int x = ((Rect) list.get(i)).x - 2;
            int y = ((Rect) list.get(i)).y - 2;
            int w = ((Rect) list.get(i)).width + 4;
            int h = ((Rect) list.get(i)).height + 4;
            Rect tb = new Rect(x, y, w, h);
            if (Math.abs(x - 430) < 20 && Math.abs(y - 285) < 20) {
                // Digits-and-dash whitelist on a crop with lightness CLAHE. Because type is
                // MODE_THIRTY_SEVEN, the MODE_TWENTY_ONE chain also sharpens before thresholding.
                // Spaces and dashes are removed, with no minimum length.
                String resultEng = recognizeRegion(tb, mat, CardScanActivity.MODE_ELEVEN, CardScanActivity.MODE_TWENTY_ONE,
                        CardScanActivity.MODE_THIRTY_TWO, mode);
                String name = "";
                for (int a = 0; a < resultEng.length(); a++) {
                    if ((resultEng.charAt(a) == ' ') || (resultEng.charAt(a) == '-')) {
                        continue;
                    } else {
                        name = name + resultEng.charAt(a);
                    }
                }
                result.ic = name;

            } else if (Math.abs(x - 380) < 85) {
                if (Math.abs(y - 360) < 20) {
                    // The name is read in capitals and punctuation, and the MODE_TWENTY_ONE chain
                    // sharpens here too. Readings of two characters or fewer give an empty name.
                    String result1 = recognizeRegion(tb, mat, CardScanActivity.MODE_THIRTEEN_ALT, CardScanActivity.MODE_TWENTY_ONE,
                            CardScanActivity.MODE_THIRTY_ONE, mode);
                    String name = "";
                    if (result1.length() > 2) {
                        for (int a = 0; a < result1.length(); a++) {
                            if (result1.charAt(a) == '-') {
                                continue;
                            } else {
                                name = name + result1.charAt(a);
                            }
                        }
                    }
                    result.name = name;
                }
            }
        }
        result.nationality = "THAILAND";
    }

    /**
     * Scales the bitmap to an 800-px-wide RGB image, finds text boxes and runs the parser for
     * card, which fills cardDetails. The returned Result2 copies name, ic, address, nationality
     * and type. Card values with no parser return false, and no parser touches cardDetails.
     * isNewICLayout is stored in the shared field first, because the parsers read it.
     */
    public Result2 getOCRCardDetails(Bitmap bitmap,OCRCardDetails cardDetails,boolean isNewICLayout,int card) {

        final Mat resultImage = new Mat();
        Mat mat = new Mat();

        // bitmapToMat produces a four-channel RGBA Mat, so the alpha channel is dropped below.
        Utils.bitmapToMat(bitmap,mat);
        Mat src = mat.clone();

        isNewIcLayout = isNewICLayout;
        // An empty image returns true with the details as they were passed in, without any
        // recognition.
        if (src.empty()) {
            return new Result2(true,cardDetails.name,cardDetails.ic,cardDetails.address,cardDetails.nationality,cardDetails.type);
        }

        Imgproc.cvtColor(src, src, Imgproc.COLOR_RGBA2RGB);
        // Every fixed coordinate in the parsers assumes this 800-px width, and the height keeps
        // the aspect ratio. A 1600x1000 photo has ratio 2 and becomes 800x500; a 1280x720 photo
        // has ratio 1.6 and becomes 800x450.
        int max_width = 800;
        double ratio = (double) src.cols() / (double) max_width;
        int max_height = (int) ((double) src.rows() / ratio);
        Size size2 = new Size(max_width, max_height);

        Imgproc.resize(src, src, size2);

        ArrayList<Rect> arrayList = new ArrayList<Rect>();

        // With MODE_TEN (no detection) the box list stays empty, so the parsers find nothing.
        if (card != CardScanActivity.MODE_TEN) {
            findTextBoxes(src,arrayList,card);
        }

        // Malaysian cards first merge stacked boxes in the name area. Their ID then loses line
        // breaks and dashes, while the IDs of other cards lose only line breaks.
        if (card == CardScanActivity.MODE_ONE) {
            mergeNearbyBoxes(arrayList, card);
            parseMalaysianCard(src,arrayList,cardDetails,card);
            cardDetails.type = card;
            // ic can be null here when no branch set it and the caller's details started with
            // null.
            if( cardDetails.ic !=null) {
                cardDetails.ic = cardDetails.ic.replace("\n","").replace("-","");
            }
            return new Result2(true,cardDetails.name,cardDetails.ic,cardDetails.address,cardDetails.nationality,cardDetails.type);
        } else if (card == CardScanActivity.MODE_TWO) {

            parseSecondCardLayout(src, arrayList, cardDetails, card);
            cardDetails.type = card;
            if( cardDetails.ic !=null) {
                cardDetails.ic = cardDetails.ic.replace("\n","");
            }

            return new Result2(true,cardDetails.name,cardDetails.ic,cardDetails.address,cardDetails.nationality,cardDetails.type);

        } else if (card == CardScanActivity.MODE_FOUR) {

            parseMrzCard(src, arrayList, cardDetails, card);
            cardDetails.type = card;
            if( cardDetails.ic !=null) {
                cardDetails.ic = cardDetails.ic.replace("\n","");
            }

            return new Result2(true,cardDetails.name,cardDetails.ic,cardDetails.address,cardDetails.nationality,cardDetails.type);

        } else if (card == CardScanActivity.MODE_THIRTY_FOUR) {

            parseThaiCard(src, arrayList, cardDetails, card);
            cardDetails.type = card;
            // The Thai branches report the card value directly as the type.
            return new Result2(true,cardDetails.name,cardDetails.ic,cardDetails.address,cardDetails.nationality,card);

        } else if (card == CardScanActivity.MODE_THIRTY_SEVEN) {

            parseThaiBackCard(src, arrayList, cardDetails, card);
            cardDetails.type = card;
            return new Result2(true,cardDetails.name,cardDetails.ic,cardDetails.address,cardDetails.nationality,card);
        }

        // Reached for any card value without a parser, including MODE_TEN.
        return new Result2(false,cardDetails.name,cardDetails.ic,cardDetails.address,cardDetails.nationality,cardDetails.type);
    }


    /**
     * Runs on every resume. It tries initDebug first, with initLocal as a second attempt only when
     * initDebug fails; the path taken is logged and the outcome forwarded to openCvLoader.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Loading it with initLocal");
            // initLocal's outcome becomes 0 or 255 for openCvLoader.
            openCvLoader.onManagerConnected(OpenCVLoader.initLocal() ? 0 : 255);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            // 0 reports a successful load
            openCvLoader.onManagerConnected(0);
        }
    }

}
