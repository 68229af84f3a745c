package com.rd.xpkuisdk;

import com.rd.xpkuisdk.Utils.FileUtils2;
import com.rd.xpkuisdk.Utils.PathUtils;
import com.rd.xpkuisdk.theme.ThemeInfo2;
import com.rd.xpkuisdk.theme.TitleManager;

import org.json.JSONObject;

import java.io.File;

/**
 * More themes, listed from UIConfiguration.themeUrl. A theme is a zip holding one folder with a
 * config.json; it is unpacked into the theme path, where TitleManager loads it. The name handed
 * back is the theme's name from its config.json.
 */
public class MoreThemeActivity extends MoreListActivity {

    @Override
    protected int getTitleRes() {
        return R.string.download_theme;
    }

    @Override
    protected String getListUrl() {
        return XpkSdk.getXpksdkService().getUiConfiguration().themeUrl;
    }

    @Override
    protected String getExtension() {
        return "zip";
    }

    @Override
    protected String install(JSONObject entry, File file) throws Exception {
        String folder = FileUtils2.unzip(file.getAbsolutePath(), PathUtils.getThemePath());
        ThemeInfo2 theme = new ThemeInfo2();
        theme.setDir(folder);
        if (TitleManager.getInstance().loadTheme(theme, folder)) {
            return theme.getName();
        }
        return null;
    }
}
