/*
 * Posts a model number to the SAR service and stores the sar_value of the first entry in the JSON
 * reply's "data" array under "sar". When the reply cannot be parsed, "sar" becomes "NaN". A first
 * attempt then asks the user for brand and model and retries once with the two joined by a space.
 * A last attempt instead stores the model it tried under model_number.
 */
package com.alvoto.tracker.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import me.drakeet.materialdialog.MaterialDialog;
import com.alvoto.tracker.R;
import com.alvoto.tracker.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * fetch the SAR value from safe phone server
 */
public class GetSarvalueFromSafephone extends AsyncTask<String, Void, String> {

    Context mContext;
    String modelNumber;

    /**
     * Set to true for the retry started from askForModel, so a second failure stops asking and
     * saves the model instead of showing the dialog again.
     */
    private boolean isLastTry = false;

    public GetSarvalueFromSafephone(Context mContext) {
        this.mContext = mContext;
    }

    public GetSarvalueFromSafephone(Context mContext, boolean isLastTry) {
        this.mContext = mContext;
        this.isLastTry = isLastTry;
    }

    @Override
    protected String doInBackground(String... params) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        modelNumber = params[0];
        nameValuePairs.add(new BasicNameValuePair("model_number", params[0]));

        return Utility.getDataFromWebService(nameValuePairs, "http://sar-service.example/get_sar.php");
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            parseJson(s);
        } catch (JSONException e) {
            e.printStackTrace();
            // "NaN" is written before either branch, so the stored SAR reads "NaN" until a later
            // attempt succeeds.
            Utility.getSharedPreference(mContext).edit().putString("sar", "NaN").apply();
            if (!isLastTry)
                askForModel();
            else
                Utility.getSharedPreference(mContext).edit().putString("model_number", modelNumber).apply();
        }
    }

    private void askForModel() {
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
                    // For brand B and model M, the retry sends "B M" as model_number and is marked
                    // as the last try.
                    new GetSarvalueFromSafephone(mContext, true)
                            .execute(edtBrand.getText().toString() + " " + editText.getText().toString());
                }

            }
        });

        materialDialog.setNegativeButton("Later", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
                // Later stores "NaN" again and starts no retry, so model_number is not saved on
                // this path.
                Utility.getSharedPreference(mContext).edit().putString("sar", "NaN").apply();
            }
        });

        materialDialog.show();
    }

    /**
     * parse the json and get the sar value
     *
     * @param json for parsing
     * @throws JSONException if problem with json
     */
    private void parseJson(String json) throws JSONException {

        JSONObject jsonObject = new JSONObject(json);

        JSONArray jsonArray = jsonObject.getJSONArray("data");

        JSONObject sarJsonObject = jsonArray.getJSONObject(0);

        Utility.getSharedPreference(mContext).edit().putString("sar", sarJsonObject.getString("sar_value")).apply();
    }

}
