/*
 * Keeps app state on disk through one shared instance: small values go into three
 * SharedPreferences files (app settings, in-app purchase, user), and larger objects are
 * Java-serialized into private files. Object reads run on the calling thread and load straight
 * into static fields of App, while object writes run later on an AsyncTask. Most methods are
 * synchronized on the instance, but for objects that lock covers only scheduling the write, not
 * the write itself. Preference writes use apply, so a read sees the new value at once while the
 * disk write finishes later.
 */
package fr.torrolix.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;

import fr.torrolix.beans.App;
import fr.torrolix.beans.articles.Article;
import fr.torrolix.beans.config.Config;
import fr.torrolix.beans.feed.Feed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

public class StorageHelper {

    private static StorageHelper storageHelper;
    private Context context;

    /**
     * File names in the app's private storage, used with openFileInput and openFileOutput.
     */
    private final static String FILE_FEED = "feed";
    private final static String FILE_CONFIG = "config";
    private final static String FILE_CITIES = "cities";
    private final static String FILE_SAVED_ARTICLES = "savedArticles";
    /**
     * Keys inside the preference files below; one key string could sit in several files without
     * clashing.
     */
    private static final String USER_EMAIL_KEY = "email";
    private static final String USER_PASSWORD_KEY = "password";
    private static final String LAST_LAUNCH_KEY = "last_launch";
    private static final String FONT_PADDING_KEY = "font_padding";
    private static final String LAST_INTER_SHOWED = "lastIntersticialShowed";
    private static final String TRANSACTION_ID_KEY = "transactionId";
    private static final String PRODUCT_ID_KEY = "productId";
    private static final String SYNC_KEY = "sync";
    private static final String SINGLESPOT_KEY = "singlespot";
    private static final String SINGLESPOT_ASK_KEY = "singlespot_ask";
    private static final String RGPD_SHOWED = "rgpd_showed";
    private static final String ECLIPSE_SHOWED = "eclipse_showed";
    private static final String DEFAULT_PREFS_DIALOG = "defaultPrefs";

    private static final String APP_PREFS = "AppPrefs";
    private static final String INAPP_PREFS = "InappPrefs";
    private static final String USER_PREFS = "UserPrefs";


    /**
     * Lazy singleton: the first caller's context is kept for the whole process, and contexts
     * passed later are ignored.
     */
    public static StorageHelper with(Context context) {
        if (storageHelper == null)
            storageHelper = new StorageHelper(context);
        return storageHelper;
    }

    /**
     * Public, so code can also build separate instances that do not share the singleton's lock.
     */
    public StorageHelper(Context context) {
        this.context = context;
    }

    // User

    public void storeUser(String email, String password){
        // Email and password go to UserPrefs through two separate apply calls.
        storeString(USER_PREFS, USER_EMAIL_KEY, email);
        storeString(USER_PREFS, USER_PASSWORD_KEY, password);
    }

    public synchronized String getEmail(){
        return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).getString(USER_EMAIL_KEY, "");
    }

    public synchronized String getPassword(){
        return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).getString(USER_PASSWORD_KEY, "");
    }

    /**
     * Clears the whole UserPrefs file, email and password together.
     */
    public synchronized void deleteUser(){
        context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public boolean canShowSinglespot(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(SINGLESPOT_KEY, false);
    }

    public boolean shouldAskSinglespot(){
        // Defaults to true, so the question keeps being asked until storeSinglespotAsk writes
        // false.
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(SINGLESPOT_ASK_KEY, true);
    }

    public synchronized boolean RGPDShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(RGPD_SHOWED, false);
    }

    public synchronized void storeRGPD(){
        storeBoolean(APP_PREFS, RGPD_SHOWED, true);
    }


    public boolean eclipseShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(ECLIPSE_SHOWED, false);
    }

    public void storeEclipse(){
        storeBoolean(APP_PREFS, ECLIPSE_SHOWED, true);
    }

    public void storeSinglespot(){
        storeBoolean(APP_PREFS, SINGLESPOT_KEY, true);
    }

    public void storeSinglespotAsk(){
        storeBoolean(APP_PREFS, SINGLESPOT_ASK_KEY, false);
    }

    public synchronized void storeFontPadding(){
        // Saves the current App.fontPadding; getFontPadding returns 0 when nothing was stored.
        storeInt(APP_PREFS, FONT_PADDING_KEY, App.fontPadding);
    }

    public synchronized int getFontPadding(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getInt(FONT_PADDING_KEY, 0);
    }

    public synchronized void storeLastLongLaunch(long timestamp){
        storeLong(APP_PREFS, LAST_LAUNCH_KEY, timestamp);
    }

    public synchronized long getLastLongLaunch(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getLong(LAST_LAUNCH_KEY, 0);
    }

    public synchronized void setArticleRead(Article article){
        // One boolean per article, keyed by id: article 42 is stored as read_42 in AppPrefs, so
        // the file gains one key for each article read.
        storeBoolean(APP_PREFS, String.format("read_%d", article.id), true);
    }

    public synchronized boolean isArticleRead(Article article){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(String.format("read_%d", article.id), false);
    }

    public synchronized void setDialogPrefsShowed(){
        storeBoolean(APP_PREFS, DEFAULT_PREFS_DIALOG, true);
    }

    public synchronized boolean dialogPrefsShowed(){
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(DEFAULT_PREFS_DIALOG, false);
    }

    public synchronized void storeFeed(Feed feed) {
        storeObject(FILE_FEED, feed);
    }

    public synchronized void storeConfig() {
        storeObject(FILE_CONFIG, App.config);
    }

    public synchronized void storeCities() {
        storeObject(FILE_CITIES, App.cities);
    }

    public synchronized void storeSavedArticles() {
        storeObject(FILE_SAVED_ARTICLES, App.savedArticles);
    }

    public synchronized void getFeed(){
        // App.feed becomes null when the file is missing or unreadable.
        App.feed = (Feed)getObject(FILE_FEED);
    }

    public synchronized void getConfig(){
        // App.config becomes null when the file is missing or unreadable.
        App.config = (Config)getObject(FILE_CONFIG);
    }

    public synchronized void getCities(){
        List cities = (List) getObject(FILE_CITIES);
        // Unlike feed and config, a missing file gives an empty LinkedList, and a stored list is
        // copied into a new LinkedList whatever its original type.
        App.cities = cities == null ? new LinkedList<>() : new LinkedList<>(cities);
    }

    public synchronized void getSavedArticles(){
        List<Article> savedArticles = (List<Article>) getObject(FILE_SAVED_ARTICLES);
        App.savedArticles = savedArticles == null ? new LinkedList<Article>() : new LinkedList<Article>(savedArticles);
    }

    public synchronized void storeLastInterShowed(){
        // Stores a moment in the future, not the time of showing: now in epoch seconds plus
        // secondsBeforeLastInter, cast to int. With now at 1,000,000 and a delay of 300, 1,000,300
        // is saved.
        storeInt(APP_PREFS, LAST_INTER_SHOWED, (int)(System.currentTimeMillis() / 1000 + App.getConfig(context).secondsBeforeLastInter));
    }

    public synchronized int getLastInterShowed(){
        // Returns 0 when never stored, which is earlier than any real timestamp.
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getInt(LAST_INTER_SHOWED, 0);
    }

    public synchronized void storePurchase(Purchase purchase) {
        storePurchaseToken(purchase.getPurchaseToken());
        storeProductId(purchase.getSku());
    }

    public synchronized void clearPurchase(){
        // Writes empty strings rather than removing keys, which makes shouldCreateAccount and
        // purchaseSync both false.
        storePurchaseToken("");
        storeProductId("");
    }

    public synchronized void storePurchaseToken(String token){
        storeString(INAPP_PREFS, TRANSACTION_ID_KEY, token);
    }

    public synchronized void storeProductId(String productId){
        storeString(INAPP_PREFS, PRODUCT_ID_KEY, productId);
    }

    public synchronized void storeSync(Boolean sync){
        storeBoolean(INAPP_PREFS, SYNC_KEY, sync);
    }

    public synchronized String getPurchaseToken(){
        return context.getSharedPreferences(INAPP_PREFS, Context.MODE_PRIVATE).getString(TRANSACTION_ID_KEY, "");
    }

    public synchronized String getProductId(){
        return context.getSharedPreferences(INAPP_PREFS, Context.MODE_PRIVATE).getString(PRODUCT_ID_KEY, "");
    }

    public synchronized Boolean isInappSync(){
        return context.getSharedPreferences(INAPP_PREFS, Context.MODE_PRIVATE).getBoolean(SYNC_KEY, false);
    }

    /**
     * True when a purchase token and a product id are stored but the sync flag has not been set to
     * true through storeSync.
     */
    public synchronized Boolean shouldCreateAccount(){
        return !getPurchaseToken().isEmpty()
                && !getProductId().isEmpty()
                && !isInappSync();
    }

    /**
     * True whenever both purchase values are present, whatever the sync flag says.
     */
    public synchronized Boolean purchaseSync(){
        return !getPurchaseToken().isEmpty()
                && !getProductId().isEmpty();
    }

    /**
     * Returns null for a missing file, an unknown class or any other read error; each is only
     * printed.
     */
    private synchronized Object getObject(String filename){
        Object result = null;
        try (FileInputStream fis = context.openFileInput(filename);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            result = ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private synchronized void storeObject(final String filename, final Object object){
        // The write runs later on a background thread, so a getObject called right after may still
        // read the old file; the object is written as it is when the task runs, not when this was
        // called.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                FileOutputStream fos;
                try {
                    // MODE_PRIVATE replaces the file's previous contents.
                    fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(object);
                    oos.close();
                    fos.close();
                } catch (Exception e) {
                    // Any failure, including an object that is not Serializable, is only printed.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    // Outils

    private synchronized void storeString(String prefsFileName, String key, String value){
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private synchronized void storeInt(String prefsFileName, String key, int value){
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    private synchronized void storeLong(String prefsFileName, String key, long value){
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    private synchronized void storeBoolean(String prefsFileName, String key, boolean value){
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
