/*
 * Lets the user choose which blocks, streets and block levels an announcement goes to, and stores
 * that choice in shared preferences. The list comes from a saved selection under
 * "arrSelectedBlockStreetLevels" or, when none is saved, from the account setting "block_level"
 * with every item preselected. populateBlockStreets fills blockStreets and levelsByBlockId, then
 * addBlockStreetView and addLevelView build one checkbox row per item and one per level. Checking
 * a level, a block row or the select-all box spreads to the others through their change listeners,
 * which share the one-shot flags listenersActive and levelListenersActive so a change made in code
 * does not spread back. The select button saves the choice as JSON and as a "TYPE,id||TYPE,id"
 * string, and restoreSelection does the same load and save without any view.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The parsed list and the views are kept in parallel: index i of blockStreets matches index i of
 * blockCheckBoxes, levelLayouts, expandIcons, expandedStates and selectedLevelCounts. Those arrays
 * are sized from blockStreets in populateBlockStreets, so they must be rebuilt whenever the list
 * changes length.
 */
public class AnnouncementSelectResidentsFragment extends Fragment {
    ProgressDialog progressDialog;
    RequestParams requestParams = new RequestParams();
    SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    /**
     * Filled from the session user details in onCreate.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    /**
     * Set to "ADMIN" only for an Owner or Staff user type; for any other type it stays empty.
     */
    private String userRole = "";
    /**
     * Whether each row's level list is open; every entry starts false, so the first tap on the
     * expand icon shows the levels.
     */
    private boolean[] expandedStates;
    /**
     * Raw "block_level" text from the account settings. It stays empty when the setting is
     * missing, empty or the text "null", and onCreateView then builds no rows.
     */
    private String blockLevelJson = "";
    /**
     * Number of checked level boxes per row index, moved up and down by the level listener and
     * compared with that row's totalLevel to decide whether the block row itself should be
     * checked.
     */
    private int[] selectedLevelCounts;
    /**
     * One-shot flag. Code that calls setChecked sets it false first; the listener that receives
     * the change sees false, sets it back to true and skips its cascade, so a change made in code
     * does not bounce back to where it came from.
     */
    private boolean listenersActive;
    /**
     * Second one-shot flag, used the same way when the select-all box checks block rows and when
     * saved levels are checked while the rows are built. The receiving listener resets it to true.
     */
    private boolean levelListenersActive;
    /**
     * Type tokens written before each id in the "TYPE,id" selection string.
     */
    private final String streetType = "STREET";
    private final String levelType = "LEVEL";
    /**
     * Number of block and street rows whose box is checked. When it reaches blockStreets.size()
     * the select-all box is checked, and when it drops below it the box is unchecked.
     */
    private int selectedStreetCount;
    /**
     * Serialized selection. It is empty only when nothing was loaded from preferences or saved
     * here, and the back button uses that to clear the resident recipients.
     */
    private String selectedJson = "";

    private TextView hostNameView;
    private ImageButton backButton;
    private CheckBox selectAllCheckBox;
    private Button selectButton;
    private LinearLayout blocksParentLayout;
    /**
     * Per-row views, filled by addBlockStreetView at each row's index.
     */
    private CheckBox[] blockCheckBoxes;
    private LinearLayout[] levelLayouts;
    private ImageView[] expandIcons;

    /**
     * Levels per block id. Each entry is a map with "levelId", "levelNumber" and "isSelected" ("Y"
     * or "N"); once its row is built it also holds that level's CheckBox under the level's own id
     * as key.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> levelsByBlockId = new HashMap<>();
    /**
     * Block and street rows in display order, each a map of blockStreetId, blockStreetType,
     * blockStreetName, totalLevel (a number as text) and isSelected ("Y" or "N").
     */
    ArrayList<HashMap<String, String>> blockStreets = new ArrayList<>();

    /**
     * Kept in a field so the dialog's close button listener can dismiss it.
     */
    private AlertDialog noSelectionDialog;
    /**
     * The "iPjHAppPref" preferences file that holds both saved selection keys.
     */
    private SharedPreferences prefs;

    /**
     * Both flags start true, so the first change the user makes is treated as a user change and
     * spreads to the related boxes.
     */
    public AnnouncementSelectResidentsFragment() {
        this.listenersActive = true;
        this.levelListenersActive = true;
        this.selectedJson = "";
    }

    /**
     * Serializes blockStreets and their levels into selectedJson. It reads only the "Y"/"N"
     * strings, not the checkboxes, so it relies on the listeners having kept those strings
     * current. Each BLOCK's level array is stored as JSON text inside the string field
     * "blockStreetLevel", which is why both readers call new JSONArray on that field. Example:
     * block B with levels L1 "Y" and L2 "N" gives an item whose blockStreetLevel is the text of
     * [{levelId L1,…,isSelected Y},{levelId L2,…,isSelected N}].
     */
    private void saveSelectionJson(){
        JSONArray children = new JSONArray();
        try{
            String json = "";
            for(int dataPosition = 0; dataPosition < blockStreets.size(); dataPosition++){
                JSONObject child = new JSONObject();
                String blockStreetId = blockStreets.get(dataPosition).get("blockStreetId");
                String blockStreetType = blockStreets.get(dataPosition).get("blockStreetType");
                child.put("blockStreetId", blockStreetId);
                child.put("blockStreetType", blockStreetType);
                child.put("blockStreetName", blockStreets.get(dataPosition).get("blockStreetName"));
                child.put("totalLevel", blockStreets.get(dataPosition).get("totalLevel"));
                child.put("isSelected", blockStreets.get(dataPosition).get("isSelected"));

                // Only BLOCK entries have their levels written. Any other type gets an empty
                // "blockStreetLevel", and the reader only parses that field for BLOCK.
                if(blockStreetType.equalsIgnoreCase("BLOCK")){
                    JSONArray levels = new JSONArray();
                    // A BLOCK always has an entry in levelsByBlockId after either parse path, so
                    // this lookup is not null for rows built from them. Only the three named
                    // fields are written, so the CheckBox stored under the level id is left out of
                    // the JSON.
                    for(int dataPosition2 = 0; dataPosition2 < levelsByBlockId.get(blockStreetId).size(); dataPosition2++){
                        JSONObject level = new JSONObject();

                        level.put("levelId", levelsByBlockId.get(blockStreetId).get(dataPosition2).get("levelId"));
                        level.put("levelNumber", levelsByBlockId.get(blockStreetId).get(dataPosition2).get("levelNumber"));
                        level.put("isSelected", levelsByBlockId.get(blockStreetId).get(dataPosition2).get("isSelected"));

                        levels.put(level);
                    }

                    json = levels.toString();
                }
                else {
                    json = "";
                }

                child.put("blockStreetLevel", json);

                children.put(child);
            }

            // selectedJson is replaced only when the whole loop succeeds; after a JSONException it
            // keeps its previous value.
            selectedJson = children.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown by the select button when no level and no street is selected, telling the user to pick
     * at least one.
     */
    private void showNoSelectionDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        // Not cancelable, so the close button is the only way to dismiss it.
        dialogBuilder.setCancelable(false);

        LinearLayout rootBackground = dialogView.findViewById(R.id.layout_root);
        ImageView icon = dialogView.findViewById(R.id.img_icon);
        Button closeButton = dialogView.findViewById(R.id.btn_ok);
        TextView textView = dialogView.findViewById(R.id.tv_msg);

        // The rounded background drawables are set only on API 21 and later; older versions keep
        // the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootBackground.setBackgroundResource(R.drawable.common_dialog);
            closeButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or message is logged, and the dialog is still created
        // and shown.
        try{
            icon.setImageResource(R.drawable.icon_alert);
            textView.setText(getResources().getString(R.string.txt_select_at_least_one_street_msg));
        }catch (Exception e){
            Log.e("AnnouncementSelectResidentsFragment", e.getMessage()+"");
        }

        noSelectionDialog = dialogBuilder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        noSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noSelectionDialog.show();

        // The listener is attached after show(); it dismisses through the field, which now holds
        // this dialog.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                noSelectionDialog.dismiss();
            }
        });
    }

    /**
     * Builds the row at dataPosition: stores its views in the per-row arrays, adds level rows for
     * a BLOCK, wires the expand icon and the row checkbox, then applies the saved state. The level
     * rows are added before the row's own listener exists, so restoring checked levels only
     * updates selectedLevelCounts and never reaches this row's checkbox.
     */
    private void addBlockStreetView(int dataPosition){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View blockStreetChild = inflater.inflate(R.layout.list_single_block_street_parent, null);

        LinearLayout blockStreetParentLayout = blockStreetChild.findViewById(R.id.ll_block_street_parent);
        // Stored by index so the listeners of this row, its levels and the select-all box can
        // reach each other's boxes.
        blockCheckBoxes[dataPosition] = blockStreetChild.findViewById(R.id.cb_block_street);
        expandIcons[dataPosition] = blockStreetChild.findViewById(R.id.img_more);
        levelLayouts[dataPosition] = blockStreetChild.findViewById(R.id.ll_level_child);

        final String blockStreetId = blockStreets.get(dataPosition).get("blockStreetId");
        final String blockStreetType = blockStreets.get(dataPosition).get("blockStreetType");
        String blockStreetName = blockStreets.get(dataPosition).get("blockStreetName");
        String isSelected = blockStreets.get(dataPosition).get("isSelected");

        final int dataPositionFinal = dataPosition;

        blockCheckBoxes[dataPosition].setText(blockStreetName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            blockStreetParentLayout.setBackgroundResource(R.drawable.common_dialog2);
            levelLayouts[dataPosition].setBackgroundResource(R.drawable.common_dialog2);
        }

        // Only a BLOCK shows the expand icon and level rows; a street row is a single checkbox
        // whose own isSelected is what gets saved.
        if(blockStreetType.equalsIgnoreCase("BLOCK")){
            expandIcons[dataPosition].setVisibility(View.VISIBLE);
            levelLayouts[dataPosition].removeAllViews();

            // Parsed from text; the level listener compares this total with selectedLevelCounts to
            // tell when every level of the block is checked.
            int iTotalLevel = Integer.parseInt(blockStreets.get(dataPosition).get("totalLevel"));

            int levelSize = levelsByBlockId.get(blockStreetId).size();
            if(levelSize > 0){
                for(int dataPosition2 = 0; dataPosition2 < levelSize; dataPosition2++){
                    addLevelView(dataPosition2, blockStreetId, levelLayouts[dataPosition], iTotalLevel, dataPositionFinal);
                }
            }
        }else{
            expandIcons[dataPosition].setVisibility(View.GONE);
        }

        // Toggles the level list of this row and swaps the icon between horizontal dots (closed)
        // and vertical dots (open), keeping expandedStates in step.
        expandIcons[dataPosition].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (expandedStates[dataPositionFinal]) {
                    levelLayouts[dataPositionFinal].setVisibility(View.GONE);
                    expandedStates[dataPositionFinal] = false;
                    expandIcons[dataPositionFinal].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    levelLayouts[dataPositionFinal].setVisibility(View.VISIBLE);
                    expandedStates[dataPositionFinal] = true;
                    expandIcons[dataPositionFinal].setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        // Keeps the row's isSelected and selectedStreetCount in step, syncs the select-all box
        // and, for a user change or a change from select-all, spreads the new state to the block's
        // levels. A change made in code by a level listener or by the initial restore arrives with
        // listenersActive false and only syncs select-all.
        blockCheckBoxes[dataPosition].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Read on every change, since the select-all comparison needs the current number
                // of rows.
                int blockStreetsSize = blockStreets.size();

                if(isChecked){
                    selectedStreetCount++;

                    blockStreets.get(dataPositionFinal).put("isSelected", "Y");
                    // Both flags true means the user tapped this row: sync select-all, then check
                    // every level of the block.
                    if(listenersActive) {
                        if (levelListenersActive) {
                            // Example: with 4 rows, checking the fourth gives selectedStreetCount
                            // 4 == 4, so select-all is checked with listenersActive false and its
                            // listener only resets the flag instead of re-checking every row.
                            if (selectedStreetCount == blockStreetsSize && !selectAllCheckBox.isChecked()) {
                                listenersActive = false;
                                selectAllCheckBox.setChecked(true);
                            }

                            //check all child levels
                            if(blockStreetType.equalsIgnoreCase("BLOCK")){
                                int levelSize = levelsByBlockId.get(blockStreetId).size();
                                for(int dataPosition3 = 0; dataPosition3 < levelSize; dataPosition3++){
                                    String levelId = (String)levelsByBlockId.get(blockStreetId).get(dataPosition3).get("levelId");
                                    // The level's checkbox, stored in its level map under its own
                                    // id by addLevelView.
                                    CheckBox checkBox = (CheckBox)levelsByBlockId.get(blockStreetId).get(dataPosition3).get(levelId);
                                    if(!checkBox.isChecked()) {
                                        // Set before each level's setChecked so the level listener
                                        // only counts the level and does not try to check this row
                                        // again.
                                        listenersActive = false;
                                        checkBox.setChecked(true);
                                    }
                                }
                            }
                        } else {
                            // levelListenersActive false means the select-all listener checked
                            // this row. The flag is reset and the levels are checked, but
                            // select-all is left alone because it started the change.
                            levelListenersActive = true;

                            //check all child levels
                            if(blockStreetType.equalsIgnoreCase("BLOCK")){
                                int levelSize = levelsByBlockId.get(blockStreetId).size();
                                for(int dataPosition3 = 0; dataPosition3 < levelSize; dataPosition3++){
                                    String levelId = (String)levelsByBlockId.get(blockStreetId).get(dataPosition3).get("levelId");
                                    CheckBox checkBox = (CheckBox)levelsByBlockId.get(blockStreetId).get(dataPosition3).get(levelId);
                                    if(!checkBox.isChecked()) {
                                        listenersActive = false;
                                        checkBox.setChecked(true);
                                    }
                                }
                            }
                        }
                    } else {
                        // listenersActive false means a level listener checked this row after its
                        // last level was checked, or the initial restore did. The flag is reset
                        // and the levels are not touched, but select-all is still synced.
                        listenersActive = true;

                        if (levelListenersActive) {
                            if (selectedStreetCount == blockStreetsSize && !selectAllCheckBox.isChecked()) {
                                listenersActive = false;
                                selectAllCheckBox.setChecked(true);
                            }
                        } else {
                            levelListenersActive = true;
                        }
                    }
                }else{
                    // Unchecking mirrors checking: the count goes down, the row is marked "N" and
                    // the same flag cases decide whether select-all and the levels follow.
                    selectedStreetCount--;

                    blockStreets.get(dataPositionFinal).put("isSelected", "N");
                    if(listenersActive){
                        if(levelListenersActive){
                            // Select-all goes off as soon as any row is unchecked, for example 3
                            // of 4 rows checked gives 3 < 4.
                            if(selectedStreetCount < blockStreetsSize && selectAllCheckBox.isChecked()){
                                listenersActive = false;
                                selectAllCheckBox.setChecked(false);
                            }

                            //uncheck all child levels
                            if(blockStreetType.equalsIgnoreCase("BLOCK")){
                                int levelSize = levelsByBlockId.get(blockStreetId).size();
                                for(int dataPosition3 = 0; dataPosition3 < levelSize; dataPosition3++){
                                    String levelId = (String)levelsByBlockId.get(blockStreetId).get(dataPosition3).get("levelId");
                                    CheckBox checkBox = (CheckBox)levelsByBlockId.get(blockStreetId).get(dataPosition3).get(levelId);
                                    if(checkBox.isChecked()) {
                                        listenersActive = false;
                                        checkBox.setChecked(false);
                                    }
                                }
                            }
                        }else{
                            levelListenersActive = true;

                            //uncheck all child levels
                            if(blockStreetType.equalsIgnoreCase("BLOCK")){
                                int levelSize = levelsByBlockId.get(blockStreetId).size();
                                for(int dataPosition3 = 0; dataPosition3 < levelSize; dataPosition3++){
                                    String levelId = (String)levelsByBlockId.get(blockStreetId).get(dataPosition3).get("levelId");
                                    CheckBox checkBox = (CheckBox)levelsByBlockId.get(blockStreetId).get(dataPosition3).get(levelId);
                                    if(checkBox.isChecked()) {
                                        listenersActive = false;
                                        checkBox.setChecked(false);
                                    }
                                }
                            }
                        }
                    }else{
                        // Here a level listener unchecked this row because one of its levels was
                        // unchecked. The other levels are left as they are, and only select-all is
                        // synced.
                        listenersActive = true;

                        if (levelListenersActive) {
                            if (selectedStreetCount < blockStreetsSize && selectAllCheckBox.isChecked()) {
                                listenersActive = false;
                                selectAllCheckBox.setChecked(false);
                            }
                        } else {
                            levelListenersActive = true;
                        }
                    }
                }
            }
        });

        // Applies the saved row state. listenersActive is set false first so the listener counts
        // the row and may check select-all without re-checking the levels already restored above.
        if(isSelected.equalsIgnoreCase("Y")){
            listenersActive = false;
            blockCheckBoxes[dataPosition].setChecked(true);
        }

        // Rows are appended in list order, so on-screen position matches the array index.
        blocksParentLayout.addView(blockStreetChild);
    }

    /**
     * Builds one level row inside a block's level layout. dataPositionBlock is the parent row's
     * index into blockCheckBoxes and selectedLevelCounts, and iTotalLevel is that row's level
     * total.
     */
    private void addLevelView(int dataPosition, final String blockStreetId, LinearLayout level_layout, final int iTotalLevel, final int dataPositionBlock){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View levelChild = inflater.inflate(R.layout.list_single_block_street_child, null);

        CheckBox levelCheckBox = levelChild.findViewById(R.id.cb_level);

        final String levelId = (String)levelsByBlockId.get(blockStreetId).get(dataPosition).get("levelId");
        String levelNumber = (String)levelsByBlockId.get(blockStreetId).get(dataPosition).get("levelNumber");
        String isSelected = (String)levelsByBlockId.get(blockStreetId).get(dataPosition).get("isSelected");
        final int dataPositionLevel = dataPosition;

        levelCheckBox.setText(levelNumber);

        // Keeps the level's isSelected and its block's count in step. For a user change it checks
        // the block row when the count reaches the total and unchecks it when the count drops
        // below. Changes made in code by the block row or by the initial restore only reset their
        // flag.
        levelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    levelsByBlockId.get(blockStreetId).get(dataPositionLevel).put("isSelected", "Y");

                    // Counted on every check, including those made in code, so the count stays
                    // equal to the number of checked boxes of this block.
                    selectedLevelCounts[dataPositionBlock]++;

                    if(listenersActive){
                        if(levelListenersActive){
                            // Example: with 3 levels and 2 checked, checking the third gives 3 ==
                            // 3, so the block row is checked with listenersActive false and does
                            // not re-check its levels.
                            if(selectedLevelCounts[dataPositionBlock] == iTotalLevel && !blockCheckBoxes[dataPositionBlock].isChecked()) {
                                listenersActive = false;
                                blockCheckBoxes[dataPositionBlock].setChecked(true);
                            }
                        }else{
                            // levelListenersActive false comes from the initial restore below; the
                            // flag is reset and the block row is not touched, since its own saved
                            // state is applied afterwards.
                            levelListenersActive = true;
                        }
                    }else{
                        // listenersActive false means the block row checked this level. The flag
                        // is reset; the empty branch and the else both leave levelListenersActive
                        // true.
                        listenersActive = true;

                        if(levelListenersActive){
                        }else{
                            levelListenersActive = true;
                        }
                    }
                }else{

                    levelsByBlockId.get(blockStreetId).get(dataPositionLevel).put("isSelected", "N");

                    selectedLevelCounts[dataPositionBlock]--;

                    if(listenersActive){
                        if(levelListenersActive){
                            // Example: with 3 of 3 levels checked, unchecking one gives 2 < 3, so
                            // the block row is unchecked while the other two levels stay checked.
                            if(selectedLevelCounts[dataPositionBlock] < iTotalLevel && blockCheckBoxes[dataPositionBlock].isChecked()) {
                                listenersActive = false;
                                blockCheckBoxes[dataPositionBlock].setChecked(false);
                            }
                        }else{
                            levelListenersActive = true;
                        }
                    }else{
                        listenersActive = true;

                        if(levelListenersActive){
                        }else{
                            levelListenersActive = true;
                        }
                    }
                }
            }
        });

        if(isSelected.equalsIgnoreCase("Y")){
            // Set false so the listener only records and counts the saved level, without checking
            // the block row, whose listener does not exist yet.
            levelListenersActive = false;
            levelCheckBox.setChecked(true);
        }

        // Stored after the initial check, under the level's own id, so the block row listener can
        // later find and toggle this box.
        levelsByBlockId.get(blockStreetId).get(dataPosition).put(levelId, levelCheckBox);

        level_layout.addView(levelChild);
    }

    /**
     * Reads the session user and the "block_level" account setting before any view is built;
     * onCreateView relies on blockLevelJson being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // A null user type would throw here; only Owner and Staff are given the "ADMIN" role.
        if(userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")){
            userRole = "ADMIN";
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> accSetting = accountSettingManager.getAccountSettingsMap();

        // The literal text "null" is treated like a missing setting, so blockLevelJson stays
        // empty.
        if (accSetting.get("block_level") != null && !accSetting.get("block_level").isEmpty() && !accSetting.get("block_level").equalsIgnoreCase("null")) {
            blockLevelJson = accSetting.get("block_level");
        }
    }

    //loads the block/street selection and writes it back to preferences without inflating the view
    public void restoreSelection(Context context){
        // Uses the given context rather than the fragment's activity, so it can run on an instance
        // that has no view. Rows are appended to blockStreets and levelsByBlockId, which are not
        // cleared here.
        accountSettingManager = new AccountSettingManager(context);
        prefs = context.getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);

        HashMap<String, String> accSetting = accountSettingManager.getAccountSettingsMap();
        if (accSetting.get("block_level") != null && !accSetting.get("block_level").isEmpty() && !accSetting.get("block_level").equalsIgnoreCase("null")) {
            blockLevelJson = accSetting.get("block_level");
        }

        // A saved selection takes priority; the account setting is parsed only when nothing has
        // been saved yet.
        selectedJson = prefs.getString("arrSelectedBlockStreetLevels", "");
        if(selectedJson.equalsIgnoreCase("")){
            try {
                // Each item of blockLevelJson has blockStreetId, type, name and LEVEL, and each
                // LEVEL entry has levelId and level. Every row and level starts selected ("Y").
                JSONArray rootArray = new JSONArray(blockLevelJson);
                for (int x = 0; x < rootArray.length(); x++) {
                    JSONObject jsonObject = rootArray.getJSONObject(x);
                    String blockStreetId = jsonObject.getString("blockStreetId");
                    String blockType = jsonObject.getString("type");
                    String blockStreetName = jsonObject.getString("name");

                    ArrayList<HashMap<String, Object>> arrayListLevelId = new ArrayList<>();

                    int levelSize = 0;
                    // A level list given as the text "null" means no levels. The item then keeps
                    // totalLevel "0" and an empty levelsByBlockId entry.
                    if (!jsonObject.getString("LEVEL").equalsIgnoreCase("null")) {
                        // getString returns the JSON text of the level array, which is then parsed
                        // on its own.
                        String levelJson = jsonObject.getString("LEVEL");
                        JSONArray levelArray = new JSONArray(levelJson);
                        levelSize = levelArray.length();

                        for (int level = 0; level < levelArray.length(); level++) {
                            JSONObject jsonObjectLevel = levelArray.getJSONObject(level);

                            String levelId = jsonObjectLevel.getString("levelId");
                            String levelNumber = jsonObjectLevel.getString("level");

                            HashMap<String, Object> arraylist = new HashMap<String, Object>();
                            arraylist.put("levelId", levelId);
                            arraylist.put("levelNumber", levelNumber);
                            arraylist.put("isSelected", "Y");

                            arrayListLevelId.add(arraylist);
                        }
                    }
                    levelsByBlockId.put(blockStreetId, arrayListLevelId);

                    HashMap<String, String> blockStreet = new HashMap<String, String>();
                    blockStreet.put("blockStreetId", blockStreetId);
                    blockStreet.put("blockStreetType", blockType);
                    blockStreet.put("blockStreetName", blockStreetName);
                    blockStreet.put("totalLevel", String.valueOf(levelSize));
                    blockStreet.put("isSelected", "Y");

                    blockStreets.add(blockStreet);
                }
            } catch (JSONException e) {
                // A parse error stops the loop; the items read before it stay in the lists.
                e.printStackTrace();
            }
        }
        else{
            try {
                // Reads the format written by saveSelectionJson, where each BLOCK's levels are
                // JSON text inside "blockStreetLevel".
                JSONArray rootArray = new JSONArray(selectedJson);
                for (int x = 0; x < rootArray.length(); x++) {
                    JSONObject jsonObject = rootArray.getJSONObject(x);
                    String blockStreetId = jsonObject.getString("blockStreetId");
                    String blockStreetType = jsonObject.getString("blockStreetType");
                    String blockStreetName = jsonObject.getString("blockStreetName");
                    String totalLevel = jsonObject.getString("totalLevel");
                    String isSelected = jsonObject.getString("isSelected");
                    String blockStreetLevel = jsonObject.getString("blockStreetLevel");

                    ArrayList<HashMap<String, Object>> arrayListLevelId;
                    arrayListLevelId = new ArrayList<>();

                    // Only a BLOCK gets a levelsByBlockId entry on this path; the later lookups
                    // happen only for BLOCK rows.
                    if (blockStreetType.equalsIgnoreCase("BLOCK")) {
                        JSONArray levelArray = new JSONArray(blockStreetLevel);

                        for (int y = 0; y < levelArray.length(); y++) {
                            JSONObject jsonObjectParent = levelArray.getJSONObject(y);

                            String levelId = jsonObjectParent.getString("levelId");
                            String levelNumber = jsonObjectParent.getString("levelNumber");
                            String levelIsSelected = jsonObjectParent.getString("isSelected");

                            HashMap<String, Object> arraylist = new HashMap<String, Object>();
                            arraylist.put("levelId", levelId);
                            arraylist.put("levelNumber", levelNumber);
                            arraylist.put("isSelected", levelIsSelected);

                            arrayListLevelId.add(arraylist);
                        }

                        levelsByBlockId.put(blockStreetId, arrayListLevelId);

                    }

                    HashMap<String, String> blockStreet = new HashMap<String, String>();
                    blockStreet.put("blockStreetId", blockStreetId);
                    blockStreet.put("blockStreetType", blockStreetType);
                    blockStreet.put("blockStreetName", blockStreetName);
                    blockStreet.put("totalLevel", totalLevel);
                    blockStreet.put("isSelected", isSelected);

                    blockStreets.add(blockStreet);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Builds the same selection list as the select button, from the parsed strings alone.
        ArrayList<HashMap<String, Object>> selectedItems = new ArrayList<>();
        for (int x = 0; x < blockStreets.size(); x++) {
            String blockStreetId = blockStreets.get(x).get("blockStreetId");
            String blockStreetType = blockStreets.get(x).get("blockStreetType");
            String isSelected = blockStreets.get(x).get("isSelected");

            HashMap<String, Object> selectedItem = new HashMap<String, Object>();

            // A BLOCK contributes its checked levels, not itself, so a block whose levels are all
            // "N", or that has no levels, adds nothing even when its own isSelected is "Y".
            if(blockStreetType.equalsIgnoreCase("BLOCK")) {
                for (int level = 0; level < levelsByBlockId.get(blockStreetId).size(); level++) {
                    String levelId = (String)levelsByBlockId.get(blockStreetId).get(level).get("levelId");
                    String levelIsSelected = (String)levelsByBlockId.get(blockStreetId).get(level).get("isSelected");

                    HashMap<String, Object> selectedLevel = new HashMap<String, Object>();

                    if(levelIsSelected.equalsIgnoreCase("Y")){
                        selectedLevel.put("selectedType", levelType);
                        selectedLevel.put("selectedId", levelId);
                        selectedItems.add(selectedLevel);
                    }
                }
            } else {
                if(isSelected.equalsIgnoreCase("Y")){
                    selectedItem.put("selectedType", streetType);
                    selectedItem.put("selectedId", blockStreetId);
                    selectedItems.add(selectedItem);
                }
            }
        }

        // Joined as "TYPE,id" pairs separated by "||". Example: levels L1 and L3 plus street S
        // give "LEVEL,L1||LEVEL,L3||STREET,S".
        String selectedTypeIds = "";
        for(int y = 0; y < selectedItems.size(); y++){
            selectedTypeIds += (String)selectedItems.get(y).get("selectedType") + "," + (String)selectedItems.get(y).get("selectedId");
            if(y != selectedItems.size()-1){
                selectedTypeIds += "||";
            }
        }

        // When nothing is selected, neither key is written and any earlier saved values stay as
        // they are.
        if(!selectedTypeIds.equalsIgnoreCase("")){
            saveSelectionJson();

            // Both forms are saved: the JSON restores the checkboxes next time, and the pair
            // string holds the chosen targets.
            prefs.edit().putString("arrSelectedBlockStreetLevels", selectedJson).apply();
            prefs.edit().putString("arrStreetLevels", selectedTypeIds).apply();
        }
    }

    /**
     * Needs bindViews to have run so the views are set. It must also run before
     * populateBlockStreets, because the initial restore checks select-all through this listener,
     * which is what resets listenersActive to true.
     */
    public void setupListeners(){
        // A user change checks or unchecks every block row, which in turn spreads to their levels.
        // A change made in code by a block row only resets the flag.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if(listenersActive) {
                        if (levelListenersActive) {
                            for (int x = 0; x < blockCheckBoxes.length; x++) {
                                if (!blockCheckBoxes[x].isChecked()) {
                                    // Set false before each row so that row's listener spreads the
                                    // change to its levels but does not sync select-all, which is
                                    // already in the new state.
                                    levelListenersActive = false;
                                    blockCheckBoxes[x].setChecked(true);
                                }
                            }
                        } else {
                            levelListenersActive = true;
                        }
                    } else {
                        // listenersActive false means a block row changed this box after all rows
                        // became checked, or after one became unchecked; the flag is reset and no
                        // row is touched.
                        listenersActive = true;

                        if (levelListenersActive) {
                        } else {
                            levelListenersActive = true;
                        }
                    }
                } else {
                    if(listenersActive){
                        if(levelListenersActive){
                            for(int x = 0; x < blockCheckBoxes.length; x++){
                                if(blockCheckBoxes[x].isChecked()){
                                    levelListenersActive = false;
                                    // Each checked row is unchecked, which also unchecks all its
                                    // levels through the row listener.
                                    blockCheckBoxes[x].setChecked(false);
                                }
                            }
                        } else{
                            levelListenersActive = true;
                        }
                    } else{
                        listenersActive = true;

                        if (levelListenersActive) {
                        } else {
                            levelListenersActive = true;
                        }
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the resident recipient state in EditAnnouncementFragment: hides its
                // rental switch, greys the residents and only-owner icons and labels, and removes
                // RESIDENTOWNER and ONLYOWNER from its selectedRecipients.
                if(selectedJson.equalsIgnoreCase("")){ //nothing saved yet, so clear the resident recipient choices
                    EditAnnouncementFragment.sendToRentalSwitch.setVisibility(View.GONE);

                    if(EditAnnouncementFragment.selectedRecipients.contains("RESIDENTOWNER")){
                        EditAnnouncementFragment.residentsIcon.setImageResource(R.drawable.img_resident_normal);
                        EditAnnouncementFragment.residentsLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));

                        // Removes by the index found, so one occurrence is removed per check.
                        EditAnnouncementFragment.selectedRecipients.remove(EditAnnouncementFragment.selectedRecipients.indexOf("RESIDENTOWNER"));
                    }

                    if(EditAnnouncementFragment.selectedRecipients.contains("ONLYOWNER")){
                        EditAnnouncementFragment.onlyOwnerIcon.setImageResource(R.drawable.img_resident_normal);
                        EditAnnouncementFragment.onlyOwnerLabel.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));

                        EditAnnouncementFragment.selectedRecipients.remove(EditAnnouncementFragment.selectedRecipients.indexOf("ONLYOWNER"));
                    }
                }

                // Leaves without saving; checkbox changes made since the last save stay only in
                // this instance's lists.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Builds the "TYPE,id||…" string the same way restoreSelection does. If it is not empty,
        // both preference keys are saved and the screen is closed; otherwise the no-selection
        // dialog is shown and the screen stays open.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<HashMap<String, Object>> selectedItems = new ArrayList<>();
                for(int x = 0; x < blockStreets.size(); x++){
                    String blockStreetId = blockStreets.get(x).get("blockStreetId");
                    String blockStreetType = blockStreets.get(x).get("blockStreetType");
                    String isSelected = blockStreets.get(x).get("isSelected");

                    HashMap<String, Object> selectedItem = new HashMap<String, Object>();

                    if(blockStreetType.equalsIgnoreCase("BLOCK")) {
                        for (int level = 0; level < levelsByBlockId.get(blockStreetId).size(); level++) {
                            String levelId = (String)levelsByBlockId.get(blockStreetId).get(level).get("levelId");
                            String levelIsSelected = (String)levelsByBlockId.get(blockStreetId).get(level).get("isSelected");

                            HashMap<String, Object> selectedLevel = new HashMap<String, Object>();

                            if(levelIsSelected.equalsIgnoreCase("Y")){
                                selectedLevel.put("selectedType", levelType);
                                selectedLevel.put("selectedId", levelId);
                                selectedItems.add(selectedLevel);
                            }
                        }
                    } else {
                        if(isSelected.equalsIgnoreCase("Y")){
                            selectedItem.put("selectedType", streetType);
                            selectedItem.put("selectedId", blockStreetId);
                            selectedItems.add(selectedItem);
                        }
                    }
                }

                String selectedTypeIds = "";
                for(int y = 0; y < selectedItems.size(); y++){
                    selectedTypeIds += (String)selectedItems.get(y).get("selectedType") + "," + (String)selectedItems.get(y).get("selectedId");
                    if(y != selectedItems.size()-1){
                        selectedTypeIds += "||";
                    }
                }

                if(!selectedTypeIds.equalsIgnoreCase("")){
                    saveSelectionJson();

                    prefs.edit().putString("arrSelectedBlockStreetLevels", selectedJson).apply();
                    prefs.edit().putString("arrStreetLevels", selectedTypeIds).apply();

                    // Pops only after both keys are written, so the previous screen can read the
                    // new selection.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    showNoSelectionDialog();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
        // Attach is false: the returned view is added to the parent by the fragment manager.
        View rootView = inflater.inflate(R.layout.fragment_announcement_select_residents, parent, false);

        // prefs is set here because this path, unlike restoreSelection, gets its context from the
        // activity.
        prefs = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);

        bindViews(rootView);
        // Order matters: views are bound, then listeners are attached, then rows are built whose
        // initial checks go through those listeners.
        setupListeners();

        // With no "block_level" setting no rows are built and the per-row arrays stay null.
        if(!blockLevelJson.equalsIgnoreCase("")){
            populateBlockStreets();
        }

        return rootView;
    }

    /**
     * Looks up the screen's fixed views and sets the title text; the per-row views are created
     * later by addBlockStreetView.
     */
    public void bindViews(View v){
        hostNameView = v.findViewById(R.id.tv_host_name);
        backButton = v.findViewById(R.id.img_navigate_back);
        selectAllCheckBox = v.findViewById(R.id.cb_select_all);
        blocksParentLayout = v.findViewById(R.id.ll_blocks_parent);
        selectButton = v.findViewById(R.id.btn_select);


        hostNameView.setText(getResources().getString(R.string.txt_select_residents));
    }

    /**
     * Loads the rows from the saved selection or from blockLevelJson, as restoreSelection does,
     * and then builds one view row per item. selectedJson is reloaded from preferences here, so
     * the back button later sees whether a selection had already been saved.
     */
    public void populateBlockStreets(){
        selectedJson = prefs.getString("arrSelectedBlockStreetLevels", "");
        if(selectedJson.equalsIgnoreCase("")){
            try {
                JSONArray rootArray = new JSONArray(blockLevelJson);
                for (int x = 0; x < rootArray.length(); x++) {
                    JSONObject jsonObject = rootArray.getJSONObject(x);
                    String blockStreetId = jsonObject.getString("blockStreetId");
                    String blockType = jsonObject.getString("type");
                    String blockStreetName = jsonObject.getString("name");

                    ArrayList<HashMap<String, Object>> arrayListLevelId = new ArrayList<>();

                    int levelSize = 0;
                    if (!jsonObject.getString("LEVEL").equalsIgnoreCase("null")) {
                        String levelJson = jsonObject.getString("LEVEL");
                        JSONArray levelArray = new JSONArray(levelJson);
                        levelSize = levelArray.length();

                        for (int level = 0; level < levelArray.length(); level++) {
                            JSONObject jsonObjectLevel = levelArray.getJSONObject(level);

                            String levelId = jsonObjectLevel.getString("levelId");
                            String levelNumber = jsonObjectLevel.getString("level");

                            HashMap<String, Object> arraylist = new HashMap<String, Object>();
                            arraylist.put("levelId", levelId);
                            arraylist.put("levelNumber", levelNumber);
                            arraylist.put("isSelected", "Y");

                            arrayListLevelId.add(arraylist);
                        }
                    }
                    levelsByBlockId.put(blockStreetId, arrayListLevelId);

                    HashMap<String, String> blockStreet = new HashMap<String, String>();
                    blockStreet.put("blockStreetId", blockStreetId);
                    blockStreet.put("blockStreetType", blockType);
                    blockStreet.put("blockStreetName", blockStreetName);
                    blockStreet.put("totalLevel", String.valueOf(levelSize));
                    blockStreet.put("isSelected", "Y");

                    blockStreets.add(blockStreet);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            try {
                JSONArray rootArray = new JSONArray(selectedJson);
                for (int x = 0; x < rootArray.length(); x++) {
                    JSONObject jsonObject = rootArray.getJSONObject(x);
                    String blockStreetId = jsonObject.getString("blockStreetId");
                    String blockStreetType = jsonObject.getString("blockStreetType");
                    String blockStreetName = jsonObject.getString("blockStreetName");
                    String totalLevel = jsonObject.getString("totalLevel");
                    String isSelected = jsonObject.getString("isSelected");
                    String blockStreetLevel = jsonObject.getString("blockStreetLevel");

                    ArrayList<HashMap<String, Object>> arrayListLevelId;
                    arrayListLevelId = new ArrayList<>();

                    if (blockStreetType.equalsIgnoreCase("BLOCK")) {
                        JSONArray levelArray = new JSONArray(blockStreetLevel);

                        for (int y = 0; y < levelArray.length(); y++) {
                            JSONObject jsonObjectParent = levelArray.getJSONObject(y);

                            String levelId = jsonObjectParent.getString("levelId");
                            String levelNumber = jsonObjectParent.getString("levelNumber");
                            String levelIsSelected = jsonObjectParent.getString("isSelected");

                            HashMap<String, Object> arraylist = new HashMap<String, Object>();
                            arraylist.put("levelId", levelId);
                            arraylist.put("levelNumber", levelNumber);
                            arraylist.put("isSelected", levelIsSelected);

                            arrayListLevelId.add(arraylist);
                        }

                        levelsByBlockId.put(blockStreetId, arrayListLevelId);

                    }

                    HashMap<String, String> blockStreet = new HashMap<String, String>();
                    blockStreet.put("blockStreetId", blockStreetId);
                    blockStreet.put("blockStreetType", blockStreetType);
                    blockStreet.put("blockStreetName", blockStreetName);
                    blockStreet.put("totalLevel", totalLevel);
                    blockStreet.put("isSelected", isSelected);

                    blockStreets.add(blockStreet);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Old row views are removed before the arrays are recreated, so the layout holds only the
        // rows built below.
        blocksParentLayout.removeAllViews();

        int blockStreetsSize = blockStreets.size();
        // All per-row arrays get the current row count, keeping index i aligned with blockStreets
        // for every listener.
        expandIcons = new ImageView[blockStreetsSize];
        blockCheckBoxes = new CheckBox[blockStreetsSize];
        levelLayouts = new LinearLayout[blockStreetsSize];
        expandedStates = new boolean[blockStreetsSize];
        selectedLevelCounts = new int[blockStreetsSize];

        if(blockStreets.size() > 0){
            for(int dataPosition = 0; dataPosition < blockStreets.size(); dataPosition++){
                expandedStates[dataPosition] = false;

                // Each row restores its own saved state while it is built, which also sets
                // selectedStreetCount, selectedLevelCounts and the select-all box.
                addBlockStreetView(dataPosition);
            }
        }
    }
}
