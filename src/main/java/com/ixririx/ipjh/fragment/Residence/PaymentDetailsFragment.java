/*
 * Shows one payment passed in through the fragment arguments and, for invoice payments, lists the
 * paid invoices so each can be opened. onCreate copies the session details and argument strings
 * into fields. onCreateView then inflates the layout, and initViews both finds the views and
 * writes those fields into them, so it relies on onCreate having run with arguments present. When
 * paidType is "OTHER" the free-form info block is shown. Otherwise an InvoiceAdapter over the
 * invoices list fills the recycler, and tapping a row opens that invoice's details on top of this
 * screen.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PaymentDetailsFragment extends Fragment {

    private LinearLayout rootLayout, paymentDetailsTitle, paymentDetailsContents, paymentInfoTitle,transactionDetailsTitle,
            paymentInfoContents, invoiceDetailsContents, transactionDetailsContents;
    private ImageButton backButton;
    private TextView paymentModeText, transactionNoText, transactionDateText, descriptionText,
            hostNameText, paymentInfoTitleText, accountNameText, bankText, accountNoText, residentNameText, emailText,
            totalAmountText;

    private RecyclerView invoicesRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;

    /**
     * Filled from the session map in onCreate. Of these, only userType is read again, for the log
     * line, and fragmentFrom is later forwarded to the invoice screen.
     */
    private String token = "", userType = "", userId = "", userName = "", condoId, companyId, fragmentFrom, fragmentFromRoot;

    /**
     * Copied from the argument Bundle in onCreate and left null when there are no arguments or a
     * key is missing. initViews calls equalsIgnoreCase on referenceNo and paidType, so those two
     * keys must be supplied.
     */
    private String paymentDate, paymentType, referenceNo, totalAmount, description, email, paidType, accountName, bankName, accountNo,
            payerName, payerEmail;
    /**
     * Each map is one invoice whose invoiceId, invoiceNo, invoiceAmount and invoiceDate values the
     * adapter casts to String. It is read with getSerializable, so the caller must put a
     * serializable list.
     */
    ArrayList<HashMap<String, Object>> invoices;

    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the session map is only consulted after the
        // login requirement has been applied.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("PaymentDetailsFragment", "usertype: " + userType);

        // Arguments are optional at this point, but the view code below needs several of these
        // strings to be non-null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            paymentDate = bundle.getString("paymentDate");
            paymentType = bundle.getString("paymentType");
            referenceNo = bundle.getString("referenceNo");
            totalAmount = bundle.getString("totalAmount");
            description = bundle.getString("description");
            email = bundle.getString("email");
            paidType = bundle.getString("paidType");
            accountName = bundle.getString("accountName");
            bankName = bundle.getString("bankName");
            accountNo = bundle.getString("accountNo");

            payerName = bundle.getString("payerName");
            payerEmail = bundle.getString("payerEmail");

            // Unchecked cast: a list with other element types is accepted here and only fails when
            // the adapter casts a value in onBindViewHolder.
            invoices = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("invoices");

            Log.d("PaymentDetailsFragment", "bundle: " + bundle);
            Log.d("PaymentDetailsFragment", "invoice list: " + invoices);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_details, container, false);

        // Must come before setListeners, which uses the backButton that initViews assigns.
        initViews(view);
        setListeners();

        return view;
    }

    public void initViews(View v) {
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) v.findViewById(R.id.tv_host_name);
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        transactionDetailsTitle = (LinearLayout) v.findViewById(R.id.ll_transaction_details_title);
        transactionDetailsContents = (LinearLayout) v.findViewById(R.id.ll_transaction_details_contents);
        paymentDetailsTitle = (LinearLayout) v.findViewById(R.id.ll_payment_details_title);
        paymentDetailsContents = (LinearLayout) v.findViewById(R.id.ll_payment_details_contents);
        paymentInfoTitle = (LinearLayout) v.findViewById(R.id.ll_payment_info_title);
        paymentInfoContents = (LinearLayout) v.findViewById(R.id.ll_payment_info_contents);
        invoiceDetailsContents = (LinearLayout) v.findViewById(R.id.ll_invoice_details_contents);

        paymentModeText = (TextView) v.findViewById(R.id.tv_payment_mode);
        transactionNoText = (TextView) v.findViewById(R.id.tv_transaction_no);
        transactionDateText = (TextView) v.findViewById(R.id.tv_transaction_date);
        accountNameText = (TextView) v.findViewById(R.id.tv_account_name);
        bankText = (TextView) v.findViewById(R.id.tv_bank);
        accountNoText = (TextView) v.findViewById(R.id.tv_account_no);
        residentNameText = (TextView) v.findViewById(R.id.tv_resident_name);
        emailText = (TextView) v.findViewById(R.id.tv_email);
        totalAmountText = (TextView) v.findViewById(R.id.tv_total_amount_paid);

        paymentInfoTitleText = (TextView) v.findViewById(R.id.tv_payment_info_title);

        descriptionText = (TextView) v.findViewById(R.id.tv_description);

        invoicesRecycler = (RecyclerView) v.findViewById(R.id.rv_invoices);

        //Bind variables
            if (referenceNo.equalsIgnoreCase("null")) {
                // The text "null", compared without case, is shown as a dash. Because referenceNo
                // is overwritten, later calls to initViews on the same instance already see "-".
                referenceNo = "-";
            }

        //Set to screen

        hostNameText.setText(getResources().getString(R.string.txt_my_payment));

        paymentModeText.setText(paymentType);
        transactionNoText.setText(referenceNo);
        transactionDateText.setText(paymentDate);
        accountNameText.setText(accountName);
        bankText.setText(bankName);
        accountNoText.setText(accountNo);

        residentNameText.setText(payerName);
        emailText.setText(payerEmail);
        totalAmountText.setText(totalAmount);

        // "other" or "Other" also take this branch. Any other value, or an empty string, shows the
        // invoice list instead.
        if (paidType.equalsIgnoreCase("OTHER")) {
            paymentInfoTitleText.setText(getResources().getString(R.string.txt_other_payment_info));
            paymentInfoContents.setVisibility(View.VISIBLE);
            invoiceDetailsContents.setVisibility(View.GONE);

            descriptionText.setText(description);
            // In this branch the email argument replaces the payerEmail that was set a few lines
            // above.
            emailText.setText(email);
        } else {
            paymentInfoTitleText.setText(getResources().getString(R.string.txt_invoice_details));
            paymentInfoContents.setVisibility(View.GONE);
            invoiceDetailsContents.setVisibility(View.VISIBLE);

            layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
            invoicesRecycler.setLayoutManager(layoutManager);

            // The adapter keeps this same list reference, so a null invoices list fails as soon as
            // the recycler asks for getItemCount.
            adapter = new InvoiceAdapter(invoices);
            adapter.notifyDataSetChanged();
            invoicesRecycler.setAdapter(adapter);

        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent back-stack entry, returning to whatever screen added this
                // fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    //Invoice recycler adapter
    public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {
        /**
         * The empty list is replaced by the constructor argument, so the rows always come from the
         * list that is passed in.
         */
        private ArrayList<HashMap<String, Object>> invoices = new ArrayList<>();

        public InvoiceAdapter(ArrayList<HashMap<String, Object>> invoices) {
            this.invoices = invoices;
        }

        @Override
        public int getItemCount() {
            return invoices.size();
        }

        @Override
        public void onBindViewHolder(InvoiceAdapter.ViewHolder holder, int position) {
            //declare the data
            HashMap<String, Object> layoutData = invoices.get(position);

            // Logs each map as it is bound, once per row each time it is recycled into view.
            Log.d("PaymentDetailsFragment", "data " + position + ": " + layoutData.toString());
            //Bind the value
            String invoiceId = (String) layoutData.get("invoiceId");
            String invoiceNo = (String) layoutData.get("invoiceNo");
            String invoiceAmount = (String) layoutData.get("invoiceAmount");
            String invoiceDate = (String) layoutData.get("invoiceDate");

            // The invoice date must look like yyyy-MM-dd, and only its month is shown. For
            // example, a month part of 03 becomes "Mar" and then "MAR" after toUpperCase.
            SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat to = new SimpleDateFormat("MMM", Locale.ENGLISH);
            Date date = new Date();

            String displayDate = "";

            // On a ParseException, displayDate stays "", so the month cell is blank while the rest
            // of the row is still filled.
            try {
                displayDate = to.format(from.parse(invoiceDate)).toUpperCase();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //Set to screen
            holder.monthText.setText(displayDate);
            holder.invoiceNoText.setText(invoiceNo);
            // Fills the "[amount]" placeholder in the string resource with the invoice amount.
            // String.replace rejects a null replacement, so invoiceAmount must be present.
            holder.amountPaidText.setText(getResources().getString(R.string.txt_amount_paid).replace("[amount]", invoiceAmount));

            // A new listener is set on every bind and captures this row's invoiceId, so a recycled
            // row always opens the invoice it currently shows.
            holder.invoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //FRAGMENT HANDLING
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "PaymentDetailsFragment");
                    // Passes this screen's own origin on as the root, so the invoice screen can
                    // tell where the chain of screens began.
                    bundle.putString("FRAGMENT_FROM_ROOT",fragmentFrom);
                    bundle.putString("invoiceId",invoiceId);

                    Fragment fragment = new InvoiceDetailsFragment();
                    fragment.setArguments(bundle);

                    // Hides rather than replaces this fragment, so its views and fields stay
                    // alive. Popping the back stack from the invoice screen reverses the
                    // transaction and shows this fragment again.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .hide(PaymentDetailsFragment.this)
                            .add(R.id.frame_container, fragment)
                            .addToBackStack("PaymentDetailsFragment")
                            .commit();
                }
            });
        }

        @Override
        public InvoiceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, because RecyclerView adds the row to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_payment_history_invoice, parent, false);

            return new InvoiceAdapter.ViewHolder(view);
        }

        /**
         * Caches the row's views once per inflated row, so binding does not repeat the
         * findViewById lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView monthText, invoiceNoText, amountPaidText;
            LinearLayout invoiceLayout;

            public ViewHolder(View itemView) {
                super(itemView);

                monthText = (TextView) itemView.findViewById(R.id.tv_month);
                invoiceNoText = (TextView) itemView.findViewById(R.id.tv_invoice_no);
                amountPaidText = (TextView) itemView.findViewById(R.id.tv_amount_paid);
                invoiceLayout = (LinearLayout) itemView.findViewById(R.id.ll_invoice);
            }
        }
    }//InvoiceAdapter
}
