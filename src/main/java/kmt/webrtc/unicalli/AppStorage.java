/*
 * Persists a single purchase flag in the private "app_storage" SharedPreferences. The constructor
 * also stores the given Context in a static field that every instance shares.
 */
package kmt.webrtc.unicalli;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定を保存するクラス
 */
public class AppStorage {
    private SharedPreferences pref;
    public static Context context;

    // 有料アイテムBOOLEAN
    public static String PURCHASE_ITEM = "unicall_purchase_item";

    public AppStorage(Context argContext){
        pref = argContext.getSharedPreferences("app_storage",Context.MODE_PRIVATE);
        // Each new instance overwrites the shared static context.
        context = argContext;

    }

    // 有料アイテムの GET
    public boolean purchasedItem(){
        // Returns false until setPurchasedItem has stored a value.
        return pref.getBoolean(PURCHASE_ITEM,false);
    }

    // 有料アイテムの SET
    public void setPurchasedItem(boolean argPoint){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PURCHASE_ITEM,argPoint);
        editor.apply();
    }

}
