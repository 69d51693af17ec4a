/*
 * Posts params[0] as model_number to the SAR service. On the main thread, it then stores the
 * sar_value of the first entry in the JSON reply's "data" array under "sar". No dialog is shown,
 * and a JSON error is only printed, leaving the stored value as it was.
 */
package com.alvoto.tracker.asynctask;

import android.content.Context;
import android.os.AsyncTask;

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
public class GetSarvalueFromSafePhoneSilent extends AsyncTask<String, Void, String> {

    Context mContext;
    String modelNumber;

    public GetSarvalueFromSafePhoneSilent(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    protected String doInBackground(String... params) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // execute needs at least one argument; with none, params[0] throws
        // ArrayIndexOutOfBoundsException.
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
        }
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

        // An empty data array makes getJSONObject(0) throw JSONException, which onPostExecute
        // catches and prints.
        JSONObject sarJsonObject = jsonArray.getJSONObject(0);

        Utility.getSharedPreference(mContext).edit().putString("sar", sarJsonObject.getString("sar_value")).apply();
    }

}
