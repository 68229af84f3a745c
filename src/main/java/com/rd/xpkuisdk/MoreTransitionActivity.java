package com.rd.xpkuisdk;

import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.managers.ApngTransitionRegistry;
import com.rd.xpkuisdk.model.ApngTransitionInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * More transitions, listed from UIConfiguration.transitionUrl. A transition is one APNG file; it
 * is kept in the app's files and registered with ApngTransitionRegistry under its name, which is
 * the name handed back. The caller's current transition comes in as "TransitionArtName".
 */
public class MoreTransitionActivity extends MoreListActivity {

    @Override
    protected int getTitleRes() {
        return R.string.more_transitions;
    }

    @Override
    protected String getListUrl() {
        return XpkSdk.getXpksdkService().getUiConfiguration().transitionUrl;
    }

    @Override
    protected String getExtension() {
        return "png";
    }

    @Override
    protected String getCurrentName() {
        return getIntent().getStringExtra("TransitionArtName");
    }

    @Override
    protected String install(JSONObject entry, File file) throws Exception {
        String name = entry.optString("name");
        File dir = new File(getFilesDir(), "transition");
        dir.mkdirs();
        File apng = new File(dir, Integer.toHexString(name.hashCode()) + ".png");
        InputStream in = new FileInputStream(file);
        OutputStream out = new FileOutputStream(apng);
        try {
            FileUtils2.copy(in, out);
        } finally {
            in.close();
            out.close();
        }
        // A transition downloaded again replaces its earlier entry.
        ArrayList<ApngTransitionInfo> list = ApngTransitionRegistry.getInstance().getList();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (name.equals(list.get(i).getId())) {
                list.remove(i);
            }
        }
        list.add(new ApngTransitionInfo(name, name, apng.getAbsolutePath()));
        return name;
    }
}
