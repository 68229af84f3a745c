/*
 * fetchList downloads the list as a file, parses it, deletes the file and hands the entries to a
 * callback, which onCreate forwards to showList on the UI thread. A tap downloads the entry's
 * caption address. The subclass's install then runs on the download's thread, and onInstalled
 * returns to the UI thread to finish or to show a failure. Subclasses supply the title, the list
 * address, the file extension and the install step, and may mark the current entry.
 */
package com.rd.xpkuisdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.downfile.utils.DownLoadUtils;
import com.rd.downfile.utils.IDownFileListener;
import com.rd.xpkuisdk.Utils.FileUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists what a server offers at an address the host sets, downloads the picked entry, has the
 * subclass install it and returns the installed name as "checkTransDes" with RESULT_OK. The list
 * is {"code":200,"data":[{"name":..,"caption":<file address>,"icon":<picture address>}]}.
 */
public abstract class MoreListActivity extends BaseActivity {

    /**
     * Gets the entries of a list, or null when the address cannot be read or the answer is not a
     * list. Called on a worker thread.
     */
    public interface ListCallback {
        void onList(List<JSONObject> list);
    }

    /**
     * Fetches and reads the list at url on a worker thread.
     */
    public static void fetchList(String url, final ListCallback callback) {
        // The download id is the address's hash, and the saved file gets the json extension.
        new DownLoadUtils(url.hashCode(), url, "json").DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int percent) {
            }

            @Override
            public void Finished(long id, String savePath) {
                ArrayList<JSONObject> list = null;
                try {
                    JSONObject json = new JSONObject(FileUtils2.readTxtFile(savePath));
                    // Any code other than 200 leaves the list null, as a failure does. Code 200
                    // with an empty data array gives an empty list.
                    if (json.optInt("code") == 200) {
                        JSONArray data = json.getJSONArray("data");
                        list = new ArrayList<JSONObject>();
                        for (int i = 0; i < data.length(); i++) {
                            list.add(data.getJSONObject(i));
                        }
                    }
                } catch (Exception e) {
                    // A read or parse error, or a missing data array, also ends as null.
                    e.printStackTrace();
                    list = null;
                } finally {
                    // The downloaded list file is removed whatever the outcome.
                    new File(savePath).delete();
                }
                callback.onList(list);
            }

            @Override
            public void Canceled(long id) {
                // A canceled download counts as a failure.
                callback.onList(null);
            }
        });
    }

    /**
     * Kept in the same order as the rows, so a row's position indexes it.
     */
    private final ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
    private ListView listView;
    private TextView statusView;
    /**
     * Set while one download runs, so that further taps are ignored. It is cleared only in
     * onInstalled, on the UI thread.
     */
    private boolean downloading;

    protected abstract int getTitleRes();

    protected abstract String getListUrl();

    /**
     * Extension of the downloaded file, such as "zip".
     */
    protected abstract String getExtension();

    /**
     * Installs the downloaded file of an entry, on a worker thread. Returns the name to hand back,
     * or null when the file is unusable.
     */
    protected abstract String install(JSONObject entry, File file) throws Exception;

    /**
     * The name of the entry the caller uses now, marked in the list; null for none.
     */
    protected String getCurrentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(getTitleRes());
        setContentView(R.layout.activity_more_list);
        setText(R.id.tvMoreTitle, pageName);
        statusView = (TextView) findViewById(R.id.tvMoreStatus);
        listView = (ListView) findViewById(R.id.lvMoreList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                download(entries.get(position));
            }
        });
        String url = getListUrl();
        // Without an address the failure text shows, no request is made, and the list stays empty.
        if (TextUtils.isEmpty(url)) {
            statusView.setText(R.string.more_list_failed);
            return;
        }
        statusView.setText(R.string.more_loading);
        fetchList(url, new ListCallback() {
            @Override
            public void onList(final List<JSONObject> list) {
                // The callback arrives on a worker thread, so the views are touched only inside
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList(list);
                    }
                });
            }
        });
    }

    private void showList(List<JSONObject> list) {
        if (null == list) {
            statusView.setText(R.string.more_list_failed);
            return;
        }
        statusView.setText(null);
        entries.clear();
        entries.addAll(list);
        ArrayList<String> names = new ArrayList<String>();
        for (JSONObject entry : entries) {
            // optString gives an empty string for a missing name, so names never holds null.
            names.add(entry.optString("name"));
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // With the default null name, indexOf finds nothing, since names holds no null. Otherwise
        // the first row with an equal name is checked.
        int current = names.indexOf(getCurrentName());
        if (current >= 0) {
            listView.setItemChecked(current, true);
        }
    }

    private void download(final JSONObject entry) {
        if (downloading) {
            return;
        }
        downloading = true;
        statusView.setText(R.string.more_downloading);
        // optString gives an empty string when caption is missing.
        String url = entry.optString("caption");
        new DownLoadUtils(url.hashCode(), url, getExtension()).DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int percent) {
            }

            @Override
            public void Finished(long id, String savePath) {
                String name = null;
                try {
                    // install runs on the download's thread, and the file is deleted right after
                    // it returns, so install must take what it keeps out of the file during the
                    // call.
                    name = install(entry, new File(savePath));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    new File(savePath).delete();
                }
                // name is null after a null return or an exception from install.
                onInstalled(name);
            }

            @Override
            public void Canceled(long id) {
                onInstalled(null);
            }
        });
    }

    private void onInstalled(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The guard is cleared first, so after a failure another entry can be tapped. A
                // cancel also arrives here with null.
                downloading = false;
                if (null == name) {
                    statusView.setText(R.string.more_download_failed);
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("checkTransDes", name));
                finish();
            }
        });
    }
}
