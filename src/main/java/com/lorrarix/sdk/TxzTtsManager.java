/*
 * Provides the text-to-speech side of the SDK. Speech is started either through TtsUtil or as a
 * JSON request over TaskDispatcher, and in the second case a completion Runnable is kept under its
 * task id until the end event arrives. Voice settings are stored in fields as they are sent, so
 * onReconnectTXZ can send them again. Available voices come from XML description files in two
 * places: this app's and the com.lorrarix.txz package's "vocalizer" assets, and matching files in
 * a fixed list of directories. That scan fills ttsModelList lazily, on the first getSpeakNames or
 * getTxzTtsList call, and the result is reused afterwards.
 */
package com.lorrarix.sdk;

import app.assets.AssetsUtil;
import app.assets.TaskDispatcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lorrarix.sdk.service.TXZService;
import com.lorrarix.util.AppLogicUtil;
import com.lorrarix.util.ArrayUtils;
import com.lorrarix.util.FilePathConstants;
import com.lorrarix.util.GsonUtil;
import com.lorrarix.util.LogUtil;
import com.lorrarix.util.TtsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TxzTtsManager {
    public static final int LANG_VIETNAMESE_VIE_SOUTH = 42;
    public static final int VSR_LANG_VIETNAMESE_VIE = 35;
    private static final TxzTtsManager sInstance = new TxzTtsManager();
    /**
     * Built once by ensureResourcePaths and shared by every instance; the order of entries sets
     * the order in which local files are scanned.
     */
    private static List<String> resourcePaths = null;
    private ArrayList<TtsInfo> ttsModelList;
    /**
     * -1 and the null values below mean "never set", which lets onReconnectTXZ skip settings the
     * caller did not choose.
     */
    private int ttsStream = -1;
    private String ttsSpeaker = null;
    private String ttsVoicePath = null;
    private Boolean playStartHint = null;

    /**
     * Voice description parsed from one XML file; langCode, datapackageName and speakerName are
     * required, and gender is optional.
     */
    public static class TtsInfo {
        private String datapackageName;
        public String gender;
        public String langCode;
        public String speakerName;

        private boolean isComplete() {
            String[] fields = {this.langCode, this.datapackageName, this.speakerName};
            for (String field : fields) {
                if (TextUtils.isEmpty(field)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Replaces every slash in the data package name; for example "vie/south" becomes
         * "vie_south.xmf".
         */
        public String getXmfFileName() {
            return this.datapackageName.replaceAll("/", "_") + ".xmf";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TtsInfo ttsInfo = (TtsInfo) o;
            // Gender takes part in equality although isComplete does not require it, so two
            // entries that differ only in gender are kept apart by getTxzTtsList.
            return Objects.equals(this.langCode, ttsInfo.langCode) && Objects.equals(this.datapackageName, ttsInfo.datapackageName) && Objects.equals(this.speakerName, ttsInfo.speakerName) && Objects.equals(this.gender, ttsInfo.gender);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.langCode, this.datapackageName, this.speakerName, this.gender);
        }

        @Override
        public String toString() {
            return "TtsInfo{langCode='" + this.langCode + "', xmfFileName='" + this.datapackageName + "', speakerName='" + this.speakerName + "'}";
        }
    }

    public static TxzTtsManager getInstance() {
        return sInstance;
    }

    private TxzTtsManager() {
    }

    public int speakText(String text) {
        return TtsUtil.speakText(text, null);
    }

    TXZService.CommandProcessor commandProcessor;

    /**
     * The first call registers the end-event processor, and later calls reuse it.
     */
    public void speakText(String text, boolean bShow, boolean bClose, boolean bNeedAsr, Runnable runnable) {
        if (commandProcessor == null) {
            initCommandProcessor();
        }

        // The id is the low 32 bits of the current time in milliseconds, and it keys the runnable
        // until dispatchSpeakEvent receives the same id back.
        int taskId = (int) System.currentTimeMillis();
        pendingCallbacks.put(taskId, runnable);
        JSONObject object = new JSONObject();
        try {
            object.put("taskId", taskId);
            object.put("text", text);
            object.put("bShow", bShow);
            object.put("bClose", bClose);
            object.put("bNeedAsr", bNeedAsr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.tts.speakText2021", object.toString().getBytes());
    }

    HashMap<Integer, Runnable> pendingCallbacks = new HashMap<>();

    private void initCommandProcessor() {
        commandProcessor = this::dispatchSpeakEvent;
        TXZService.setCommandProcessor("txz.speakText.", commandProcessor);
    }

    /**
     * Only "speak2021.end" is handled; its payload is the task id encoded as JSON, and removing
     * the entry means each runnable runs at most once.
     */
    private byte[] dispatchSpeakEvent(String pkg, String command, byte[] data) {
        if (command.equals("speak2021.end")) {
            int taskId = GsonUtil.fromJson(data, Integer.class);
            // speakText may have been given no runnable
            Runnable callback = pendingCallbacks.remove(taskId);
            if (callback != null) {
                callback.run();
            }
        }
        return null;
    }

    public int speakText(String text, TtsUtil.ITtsCallback callback) {
        return TtsUtil.speakText(text, callback);
    }

    public void cancelSpeak(int taskId) {
        TtsUtil.cancelSpeak(taskId);
    }

    public void setTtsStream(int stream) {
        this.ttsStream = stream;
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.tts.stream", GsonUtil.toJson(stream).getBytes());
    }

    public void setTtsSpeaker(String speaker) {
        // A null speaker throws before anything is stored or sent, so ttsSpeaker is only ever null
        // when no speaker has been set.
        Objects.requireNonNull(speaker);
        this.ttsSpeaker = speaker;
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.tts.speaker", GsonUtil.toJson(speaker).getBytes());
    }

    public void setTtsVoicePath(String voicePath) {
        this.ttsVoicePath = voicePath;
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.tts.setTtsVoicePath", GsonUtil.toJson(this.ttsVoicePath).getBytes());
    }

    public void setPlayStartHint(boolean enable) {
        this.playStartHint = enable;
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.tts.playStartHint", GsonUtil.toJson(enable).getBytes());
    }

    /**
     * Rebuilds ttsModelList from three sources in order: this app's assets, then the
     * com.lorrarix.txz package's assets, then files under the resource paths. Entries that parse to
     * null or lack a language are logged and dropped. Duplicates across sources are kept, and the
     * getters remove them.
     */
    private void scanTtsModels(Context context) {
        LogUtil.d("TxzTtsManager", "scanTtsModel start");
        // The existing list is cleared rather than replaced, so lists returned earlier by the
        // getters, which are fresh copies, are unaffected.
        if (this.ttsModelList == null) {
            this.ttsModelList = new ArrayList<>();
        } else {
            this.ttsModelList.clear();
        }
        ArrayList<AssetsUtil.AssetFile> assetFiles = listAssetTtsModels(context, "vocalizer", "ve_pipeline", ".jet");
            // If the core package is not installed, only this app's assets and the local files are
            // scanned.
            try {

                Context coreContext = context.createPackageContext("com.lorrarix.txz", 0);
                ArrayList<AssetsUtil.AssetFile> coreAssetFiles = listAssetTtsModels(coreContext, "vocalizer", "ve_pipeline", ".jet");
                assetFiles.addAll(coreAssetFiles);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.w("TxzTtsManager", "scanTtsModel: get core tts info failed");
            }
        // An asset whose stream failed to open has null data, and parseTtsInfo then returns null,
        // so that entry is only logged.
        for (AssetsUtil.AssetFile file : assetFiles) {
            if (file == null) {
                continue;
            }
            InputStream asset = file.getData();
            LogUtil.d("TxzTtsManager", "scanTtsModel: remote fileName = " + file.getFileName());
            TtsInfo ttsInfo = getInstance().parseTtsInfo(asset);
            if (ttsInfo == null) {
                LogUtil.w("TxzTtsManager", "scanTtsModel: tts Info is null");
            } else if (TextUtils.isEmpty(ttsInfo.langCode)) {
                LogUtil.w("TxzTtsManager", "scanTtsModel: langCode is empty, ttsInfo = " + ttsInfo);
            } else {
                this.ttsModelList.add(ttsInfo);
            }
        }
        for (String desc : listTtsFiles("ve_pipeline", ".jet")) {
            try {
                // The stream is closed by the try-with-resources block inside parseTtsInfo.
                InputStream stream = new FileInputStream(desc);
                TtsInfo ttsInfo = getInstance().parseTtsInfo(stream);
                if (ttsInfo == null) {
                    LogUtil.w("TxzTtsManager", "scanTtsModel: tts Info is null");
                } else if (TextUtils.isEmpty(ttsInfo.langCode)) {
                    LogUtil.w("TxzTtsManager", "scanTtsModel: locale file, langCode is empty, ttsInfo = " + ttsInfo);
                } else {
                    this.ttsModelList.add(ttsInfo);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks at the top level of each resource directory only, with no recursion. An absolute path
     * seen in an earlier directory is not added again, so a directory listed twice yields its
     * files once.
     */
    private List<String> listTtsFiles(String startWith, String endWith) {
        List<String> ret = new ArrayList<>();
        ensureResourcePaths();
        for (String path : resourcePaths) {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()) {
                // Keeps names such as "ve_pipeline_x.jet" that start and end with the given
                // strings.
                File[] files = dir.listFiles((dir1, name) -> matchesTtsFile(startWith, endWith, dir1, name));
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String desc = file.getAbsolutePath();
                        if (!ret.contains(desc)) {
                            ret.add(desc);
                        }
                    }
                }
            }
        }
        return ret;
    }

    private static boolean matchesTtsFile(String startWith, String endWith, File dir, String name) {
        return name.startsWith(startWith) && name.endsWith(endWith);
    }

    /**
     * Lazy and not synchronized; the first caller fills the list and every later call returns at
     * once.
     */
    private static void ensureResourcePaths() {
        if (resourcePaths != null) {
            return;
        }
        resourcePaths = new ArrayList<>();
        resourcePaths.add("/sdcard/txz/");
        resourcePaths.add("/sdcard/txz/oversea/");
        resourcePaths.add(FilePathConstants.BASE_PATH_USER8);
        resourcePaths.add(FilePathConstants.BASE_PATH_USER7);
        resourcePaths.add(FilePathConstants.BASE_PATH_USER6);
        resourcePaths.add(FilePathConstants.BASE_PATH_USER5);
        resourcePaths.add(FilePathConstants.BASE_PATH_USER4);
        resourcePaths.add(FilePathConstants.BASE_PATH_USER3);
        resourcePaths.add(FilePathConstants.BASE_PATH_USER2);
        resourcePaths.add(FilePathConstants.BASE_PATH_USER1);
        Log.d("TxzTtsManager", "tts res path list :" + Arrays.toString(resourcePaths.toArray()));
    }

    /**
     * Returns an empty list when the context is null, the directory is empty or listing fails.
     * Each match is opened immediately and the stream is kept in the AssetFile, to be read and
     * closed later by parseTtsInfo.
     */
    private ArrayList<AssetsUtil.AssetFile> listAssetTtsModels(Context context, String dirName, String startWith, String endWith) {
        ArrayList<AssetsUtil.AssetFile> ret = new ArrayList<>();
        if (context == null) {
            return ret;
        }
        try {
            String[] remoteFileArr = context.getAssets().list(dirName);
            LogUtil.d("TxzTtsManager", "dir = " + dirName + ", remote file list::" + Arrays.toString(remoteFileArr));

            if (ArrayUtils.isEmpty(remoteFileArr)) {
                return ret;
            }
            for (String fileName : remoteFileArr) {
                if (fileName.startsWith(startWith) && fileName.endsWith(endWith)) {
                    if (!TextUtils.isEmpty(dirName)) {
                        // Asset paths are relative to the assets root, so "ve_pipeline_x.jet"
                        // becomes "vocalizer/ve_pipeline_x.jet" before opening.
                        fileName = dirName + File.separator + fileName;
                    }
                    AssetsUtil.AssetFile assetFile = new AssetsUtil.AssetFile(fileName);
                    assetFile.setData(openAsset(context, fileName));
                    ret.add(assetFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private InputStream openAsset(Context context, String filename) {
        try {
            return context.getAssets().open(filename);
        } catch (FileNotFoundException e) {
            LogUtil.w("TxzTtsManager", filename + " not exists");
            return null;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on any exception or when the document ends before the completing tag is
     * reached. The try-with-resources block closes the given stream on every path.
     */
    private TtsInfo parseTtsInfo(InputStream inputStream) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try (InputStream in = inputStream) {
            TtsInfo ttsInfo = new TtsInfo();
            xmlPullParser.setInput(inputStream, "utf-8");
            int eventType = xmlPullParser.getEventType();
            // In XmlPullParser, 1 is END_DOCUMENT, 2 is START_TAG and 0 is START_DOCUMENT, so only
            // start tags are inspected.
            while (eventType != 1) {
                if (eventType != 0 && eventType == 2) {
                    String name = xmlPullParser.getName();
                    if (name.equals("langietf")) {
                        // nextText reads the element's text and moves the parser to its end tag,
                        // so the following next call continues after that element.
                        ttsInfo.langCode = xmlPullParser.nextText();
                    } else if (name.equals("datapackagename")) {
                        ttsInfo.datapackageName = xmlPullParser.nextText();
                    } else if (name.equals("voice")) {
                        ttsInfo.speakerName = xmlPullParser.nextText();
                    } else if (name.equals("gender")) {
                        ttsInfo.gender = xmlPullParser.nextText();
                    } else if (ttsInfo.isComplete()) {
                        // Stops at the first other tag once language, data package and voice are known
                        return ttsInfo;
                    }
                }
                eventType = xmlPullParser.next();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Triggers the scan on first use, then collects each distinct speaker name whose langCode
     * equals languageCode exactly, in scan order.
     */
    public ArrayList<String> getSpeakNames(Context context, String languageCode) {
        ArrayList<String> speakNames = new ArrayList<>();
        if (TextUtils.isEmpty(languageCode)) {
            Log.e("TxzTtsManager", "getSpeakNames: languageCode is empty:" + languageCode);
            return speakNames;
        }
        if (this.ttsModelList == null) {
            Log.w("TxzTtsManager", "getSpeakNames: ttsModelList is null");
            scanTtsModels(context);
        }
        if (this.ttsModelList == null) {
            return speakNames;
        }
        Iterator<TtsInfo> it = this.ttsModelList.iterator();
        while (it.hasNext()) {
            TtsInfo ttsInfo = it.next();
            if (languageCode.equals(ttsInfo.langCode) && !speakNames.contains(ttsInfo.speakerName)) {
                speakNames.add(ttsInfo.speakerName);
            }
        }
        return speakNames;
    }

    public ArrayList<TtsInfo> getTxzTtsList(Context context, String languageCode) {
        ArrayList<TtsInfo> ttsList = new ArrayList<>();
        if (TextUtils.isEmpty(languageCode)) {
            Log.e("TxzTtsManager", "getSpeakNames: languageCode is empty:" + languageCode);
            return ttsList;
        }
        if (this.ttsModelList == null) {
            Log.w("TxzTtsManager", "getSpeakNames: ttsModelList is null");
            scanTtsModels(context);
        }
        if (this.ttsModelList == null) {
            return ttsList;
        }
        Iterator<TtsInfo> it = this.ttsModelList.iterator();
        while (it.hasNext()) {
            TtsInfo ttsInfo = it.next();
            // Distinctness uses TtsInfo.equals, so duplicates found in several sources appear
            // once.
            if (languageCode.equals(ttsInfo.langCode) && !ttsList.contains(ttsInfo)) {
                ttsList.add(ttsInfo);
            }
        }
        return ttsList;
    }

    /**
     * Blocking request to the txz side. When AppLogicUtil.get() returns null, no request is made
     * and "" is returned.
     */
    public String getTxzSpeakName() {
        if (AppLogicUtil.get() == null) {
            return "";
        }
        byte[] bytes = TaskDispatcher.getInstance().request("txz.tts.getTxzSpeakName", null);
        try {
            // A null reply makes the String constructor throw, which is caught and turned into "".
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Resends each stored setting in a fixed order: speaker, stream, start hint, voice path. Each
     * setter stores the same value again, so the state does not change.
     */
    protected void onReconnectTXZ() {
        if (this.ttsSpeaker != null) {
            setTtsSpeaker(this.ttsSpeaker);
        }
        if (this.ttsStream != -1) {
            setTtsStream(this.ttsStream);
        }
        if (this.playStartHint != null) {
            setPlayStartHint(this.playStartHint);
        }
        if (this.ttsVoicePath != null) {
            setTtsVoicePath(this.ttsVoicePath);
        }
    }
}
