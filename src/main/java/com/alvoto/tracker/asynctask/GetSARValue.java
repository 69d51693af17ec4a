/*
 * Looks up a SAR value by downloading a fixed page with Jsoup and scanning its first HTML table
 * for a row whose first cell contains the model number. A match stores the value under "sar" and
 * asks the live MainActivity, if there is one, to refresh. A failed download opens a
 * brand-and-model input dialog on a first attempt and a not-found message on a last attempt. A
 * missing row shows the same input dialog and stores "NaN". Entering a brand and model starts a
 * fresh task with the two joined by a space.
 */
package com.alvoto.tracker.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import me.drakeet.materialdialog.MaterialDialog;
import com.alvoto.tracker.MainActivity;
import com.alvoto.tracker.R;
import com.alvoto.tracker.utils.Utility;

import java.io.IOException;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Use to fetch SAR value from a web page table
 */
public class GetSARValue extends AsyncTask<String, Void, Document> {

    private Context mContext;

    private ProgressDialog progressDialog;

    /**
     * Set only through the three-argument constructor. It decides whether a failed download offers
     * another input or ends with the not-found dialog.
     */
    private boolean isLastTry = false;

    private String modelNumber;

    public GetSARValue(Context mContext, String modelNumber) {
        this.mContext = mContext;
        this.modelNumber = modelNumber;
        progressDialog = new ProgressDialog(mContext);
    }

    public GetSARValue(Context mContext, String modelNumber, boolean isLastTry) {
        this.mContext = mContext;
        this.modelNumber = modelNumber;
        progressDialog = new ProgressDialog(mContext);
        this.isLastTry = isLastTry;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected Document doInBackground(String... strings) {

        Document doc = null;
        try {
            // The request carries no parameters, so the whole page is fetched and the model is
            // matched on the device. An IOException leaves doc null.
            doc = Jsoup.connect("http://sar-service.example/get_sar.php").get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;
    }

    @Override
    protected void onPostExecute(Document document) {
        super.onPostExecute(document);
        progressDialog.dismiss();

        // A null document means the download failed. In the found case getSarValue runs twice,
        // once for the test and once for the log, so its store and refresh also happen twice.
        if (document == null) {
            if (!isLastTry)
                showUnableDialog();
            else
                showSorryDialog();
        } else if (getSarValue(document, modelNumber) == null) {
            // "NaN" is stored while the input dialog is still open, so a later successful retry
            // overwrites it.
            showUnableDialog();
            Utility.getSharedPreference(mContext).edit().putString("sar", "NaN").apply();
        } else
            Log.d("HelloWorldDigital", getSarValue(document, modelNumber));
    }

    /**
     * get the SAR value from parse document object
     *
     * @param doc   to search
     * @param model name to match
     * @return sar value if found else null
     */
    private String getSarValue(Document doc, String model) {

        // Only the first table is read, and a page without any table makes get(0) throw
        // IndexOutOfBoundsException.
        Elements rows = doc.select("table").get(0).select("tr");

        // first row is the col names so skip it.
        for (int i = 1; i < rows.size(); i++) {
            Element row = rows.get(i);
            Elements cols = row.select("td");

            // case-insensitive match of the model number anywhere in the first column
            String regEx = "(?i).*" + Pattern.quote(modelNumber) + ".*";

            // The model string is matched literally, so characters like '+', '(' or '.' stand for
            // themselves. This reads the field modelNumber, which equals the model argument at
            // every call shown.
            if (!cols.get(0).text().matches(regEx))
                continue;

            String value;

            // Column 1 is preferred and column 2 is the fallback; for example, a row "SM-X1 |
            // (empty) | 1.2" stores "1.2". Reaching column 2 requires the row to have at least
            // three cells.
            if (cols.get(1).text().isEmpty()) {
                if (cols.get(2).text().isEmpty()) {
                    value = null;
                } else {
                    Utility.getSharedPreference(mContext).edit().putString("sar", cols.get(2).text()).apply();
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().updateSar();
                    value = cols.get(2).text();
                }
            } else {
                Utility.getSharedPreference(mContext).edit().putString("sar", cols.get(1).text()).apply();
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().updateSar();
                value = cols.get(1).text();
            }

            // The first matching row decides the result. If both of its value cells are empty,
            // null is returned without checking later rows.
            return value;
        }
        return null;
    }

    private void showSorryDialog() {
        final MaterialDialog materialDialog = new MaterialDialog(mContext);
        materialDialog.setMessage("Sorry this model is not in our database.");

        materialDialog.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    private void showUnableDialog() {
        final MaterialDialog materialDialog = new MaterialDialog(mContext);

        View view = LayoutInflater.from(mContext).inflate(R.layout.user_sar_value, null, false);

        final EditText editText = (EditText) view.findViewById(R.id.edtModelNumber);
        final EditText edtBrand = (EditText) view.findViewById(R.id.edtBrand);

        materialDialog.setContentView(view);

        materialDialog.setPositiveButton("Done", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Utility.isEmptyEditText(edtBrand, "Please enter brnad")
                        && !Utility.isEmptyEditText(editText, "Please enter model number")) {

                    materialDialog.dismiss();
                    // The retry uses the two-argument constructor, so isLastTry stays false and a
                    // failed download there shows this input dialog again.
                    new GetSARValue(mContext, edtBrand.getText().toString() + " " + editText.getText().toString())
                            .execute();
                }

            }
        });

        materialDialog.setNegativeButton("Later", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
                // Later records "NaN" as the stored SAR and starts no further lookup.
                Utility.getSharedPreference(mContext).edit().putString("sar", "NaN").apply();
            }
        });

        materialDialog.show();

    }
}
