/*
 * Holds a process-wide table of UI strings keyed by message id and serves lookups from it.
 * getValue builds the table lazily on first use from the "lang" preference, seeding that
 * preference through isZh() when it is empty, and afterwards answers from the cached table.
 * refreshLanguageJson rebuilds the table, and although it checks the requested code, the
 * MainActivity.appTarget value it tests afterwards picks the final language. Both fields are
 * static and shared by every caller, and the preference code needs MainActivity.mainActivity to be
 * set.
 */
package cn.lanrevik.util;

import android.content.SharedPreferences;

import cn.lanrevik.lshaoapp.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {
    /**
     * Null until the first getValue or refreshLanguageJson call; getValue treats null as the
     * signal to build the table.
     */
    public static JSONObject languageJson = null;
    /**
     * The last language applied; refreshLanguageJson always overwrites it, while
     * setDefaultLanguage updates it only when the saved value changes.
     */
    public static String languageName = "zh-CN";

    /**
     * Saves the language under "lang" in the "LshaoCookie" preferences, but only when it differs
     * from the saved one. commit() writes synchronously.
     */
    public static void setDefaultLanguage(String newLangName) {
        // MainActivity.mainActivity must already be set, because it supplies the preferences.
        SharedPreferences settings = MainActivity.mainActivity.getSharedPreferences(
                "LshaoCookie", MainActivity.mainActivity.MODE_PRIVATE);
        if (!newLangName.equals(settings.getString("lang", ""))) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lang", newLangName);
            editor.commit();
            // languageJson is not rebuilt here, so strings already built keep their old language
            // until refreshLanguageJson runs.
            languageName = newLangName;
        }
    }

    /**
     * Replaces languageName and languageJson; any JSONException from put is swallowed, which would
     * leave a partly filled table.
     */
    public static void refreshLanguageJson(String lang) {
        try {
            languageName = lang;
            // Null or unsupported codes fall back through isZh(), e.g. "fr-FR" with appTarget 1
            // becomes en-US, before the target check below runs.
            if (languageName == null ||
                    !(languageName.equals("zh-CN") || languageName.equals("en-US") || languageName.equals("ms-MY") )){
                if ( isZh() )
                    languageName = "zh-CN";
                else
                    languageName = "en-US";
            }
            // the product target finally decides the language
            if (MainActivity.appTarget == 0 || MainActivity.appTarget == 3 ||
                    MainActivity.appTarget == 11  || MainActivity.appTarget == 4 ||
                    MainActivity.appTarget == 10)
                languageName = "zh-CN";
            else
                languageName = "en-US";
            // Targets 1 to 5 each get their own display name, and any other target, including 0,
            // 10 and 11, keeps inkWord. The two names are equal for every target.
            String appName = "inkWord";
            String appNameEn = "inkWord";
            if ( MainActivity.appTarget == 1 ) {
                appName = "Uniqguru";
                appNameEn = "Uniqguru";
            }
            else if ( MainActivity.appTarget == 2 ) {
                appName = "Noosphere";
                appNameEn = "Noosphere";
            }
            else if ( MainActivity.appTarget == 3 ) {
                appName = "NoosphereCN";
                appNameEn = "NoosphereCN";
            }
            else if ( MainActivity.appTarget == 4 ) {
                appName = "老师好Test";
                appNameEn = "老师好Test";
            }
            else if ( MainActivity.appTarget == 5 ) {
                appName = "老师好Test1";
                appNameEn = "老师好Test1";
            }
            // A fresh object replaces the old one, so no key is left over from an earlier
            // language; each of the three tables defines the same 21 keys.
            languageJson = new JSONObject();
            if (languageName.equals("zh-CN") ) {
                // The Chinese table embeds appName, while the English and Malay tables use
                // appNameEn.
                languageJson.put("androidConnectionAlert", "正在连接到" + appName);
                languageJson.put("androidConnectionError", "连接" + appName + "失败，请确认网络状态是否连接，5秒后重新连接");
                languageJson.put("androidServerTitle", "服务器选择" );
                languageJson.put("androidServerRefresh", "刷新");
                languageJson.put("androidExit", "退出");
                languageJson.put("androidExitToast", "再按一次退出程序");
                languageJson.put("updateMessage", "发现新版本，立即下载更新吗？");
                languageJson.put("updateButton", "更新");
                languageJson.put("updateCancel", "取消");
                languageJson.put("updateAndroidHint", "正在更新...");
                languageJson.put("permissionHint", "没有录音权限，请检查App权限之后再使用此功能!");
                languageJson.put("uploading", "正在上传");
                languageJson.put("uploadSuccess", "上传成功！");
                languageJson.put("uploadFailure", "上传失败！");
                languageJson.put("recordSuccess", "录屏成功，视频文件已保存在：");
                languageJson.put("androidSaveTitle", "保存图片");
                languageJson.put("androidSaveMessage", "图片已保存");
                languageJson.put("androidSaveMessage1", "已存在同名文件");
                languageJson.put("androidSaveReplace", "替换");
                languageJson.put("androidSaveCopy", "保存副本");
                languageJson.put("androidSaveOk", "确定");
            }
            else if (languageName.equals("en-US")) {
                languageJson.put("androidConnectionAlert", "Connecting to " + appNameEn + " server");
                languageJson.put("androidConnectionError", "Failed to connect " + appNameEn + " server, retry 5 seconds later.");
                languageJson.put("androidServerTitle", "Server options");
                languageJson.put("androidServerRefresh", "Refresh");
                languageJson.put("androidExit", "Exit");
                languageJson.put("androidExitToast", "Press again to exit application");
                languageJson.put("updateMessage", "New update found, do you wish to update?");
                languageJson.put("updateButton", "Update");
                languageJson.put("updateCancel", "Cancel");
                languageJson.put("updateAndroidHint", "Updating…");
                languageJson.put("permissionHint", "No recording permission, please check the App permission again!");
                languageJson.put("uploading", "Uploading");
                languageJson.put("uploadSuccess", "Upload successfully!");
                languageJson.put("uploadFailure", "Failed to upload!");
                languageJson.put("recordSuccess", "Recording successfully, video stored at: ");
                languageJson.put("androidSaveTitle", "Save image");
                languageJson.put("androidSaveMessage", "Image saved");
                languageJson.put("androidSaveMessage1", "A file of that name already exists");
                languageJson.put("androidSaveReplace", "Replace");
                languageJson.put("androidSaveCopy", "Save a copy");
                languageJson.put("androidSaveOk", "OK");
            }
            else if (languageName.equals("ms-MY")) {
                languageJson.put("androidConnectionAlert", "Menyambung ke server " + appNameEn);
                languageJson.put("androidConnectionError", "Gagal menyambung server " + appNameEn + ", sila semak sambungan rangkaian dan cuba lagi 5 saat kemudian.");
                languageJson.put("androidServerTitle", "Pilihan Server");
                languageJson.put("androidServerRefresh", "Muat Semula");
                languageJson.put("androidExit", "Keluar");
                languageJson.put("androidExitToast", "Tekan sekali lagi untuk keluar dari aplikasi");
                languageJson.put("updateMessage", "Kemas kini baru dijumpai, adakah anda ingin mengemas kini?");
                languageJson.put("updateButton", "Kemas Kini");
                languageJson.put("updateCancel", "Batal");
                languageJson.put("updateAndroidHint", "Mengemas Kini...");
                languageJson.put("permissionHint", "Tidak mempunyai kebenaran rakaman, sila semak semula kebenaran App!");
                languageJson.put("uploading", "Memuat Naik");
                languageJson.put("uploadSuccess", "Muat naik berjaya!");
                languageJson.put("uploadFailure", "Gagal memuat naik!");
                languageJson.put("recordSuccess", "Rakaman berjaya, video disimpan dalam: ");
                languageJson.put("androidSaveTitle", "Simpan imej");
                languageJson.put("androidSaveMessage", "Imej telah disimpan");
                languageJson.put("androidSaveMessage1", "Fail dengan nama itu sudah wujud");
                languageJson.put("androidSaveReplace", "Ganti");
                languageJson.put("androidSaveCopy", "Simpan salinan");
                languageJson.put("androidSaveOk", "OK");
            }
        }catch (JSONException e) {
        }
    }

    /**
     * Returns the string for key from the current table and builds the table on the first call;
     * unknown keys or a JSONException yield an empty string.
     */
    public static String getValue(String key) {
        try {
            if ( languageJson == null ) {
                // On the first lookup the saved language is read; when none is saved, the isZh()
                // choice is both stored and used, e.g. appTarget 4 stores zh-CN.
                SharedPreferences settings = MainActivity.mainActivity.getSharedPreferences(
                        "LshaoCookie", MainActivity.mainActivity.MODE_PRIVATE);
                String lang = settings.getString("lang", "");
                if (lang == null || ("").equals(lang)) {
                    if ( isZh() )
                        lang = "zh-CN";
                    else
                        lang = "en-US";
                    setDefaultLanguage(lang);
                }
                // Whatever was saved, the appTarget check inside refreshLanguageJson still picks
                // the final language.
                refreshLanguageJson(lang);
            }
            // The null check covers a build that threw before languageJson was assigned.
            if (languageJson != null && languageJson.has(key)) {
                return languageJson.getString(key);
            }
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * True only for targets 0, 4, 5, 10 and 11. The zh-CN list in refreshLanguageJson has 3 where
     * this one has 5, so for target 3 the saved language is en-US but zh-CN is applied, and for
     * target 5 it is the other way round.
     */
    public static boolean isZh() {
        if ( MainActivity.appTarget == 0 || MainActivity.appTarget == 4 ||
                MainActivity.appTarget == 5 || MainActivity.appTarget == 10 ||
                MainActivity.appTarget == 11)
            return true;
        return false;
    }
}
