/*
 * Holds a named profile with two sets of variants, static and dynamic, stored in SparseArrays
 * under the caller's int keys. Because SparseArray cannot be serialized, both sets are transient
 * and are written and rebuilt by the private writeObject and readObject hooks, which must keep the
 * same order. getTrad maps the six built-in profile names to the default locale's language. equals
 * compares the name, image, custom flag and variant counts only.
 */
package com.pellalia.petzl.appliances.virtualProfil;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class VirtualProfil implements Serializable {

    private static final String TAG = "VirtualProfil";

    private String name;
    private boolean isCustom;
    /**
     * Initializers of transient fields do not run when an object is deserialized, so readObject
     * must reassign both arrays.
     */
    private transient SparseArray<VirtualStaticVariant> staticVariantes = new SparseArray<>(3);
    private transient SparseArray<VirtualDynamicVariant> dynamicVariantes = new SparseArray<>(3);
    private String image_name;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    /**
     * put replaces any variant already stored under the same index.
     */
    public void addStaticVariant (VirtualStaticVariant variant, int index) {
        Log.i(TAG, "profil.static.variant +[" + index + "] " + variant.toString());
        staticVariantes.put(index, variant);
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        // The log loop reads keys 1 to size(), so it only lines up with 1-based contiguous keys.
        // For keys 1 and 3 it logs key 1, then logs 2 as null via the caught NullPointerException,
        // and never logs key 3.
        for (int i = 1; i <= staticVariantes.size(); i++) {
            try {
                sb.append(String.valueOf(i) + " > " + staticVariantes.get(i).toString() + "\n");
            } catch (Exception e) {
                sb.append(String.valueOf(i) + " > null" + "\n");
            }
        }
        Log.w(TAG, "profil.statics=" + sb.toString());

    }

    /**
     * Same put and logging behavior as addStaticVariant, applied to the dynamic set.
     */
    public void addDynamicVariant (VirtualDynamicVariant variant, int index) {
        Log.i(TAG, "profil.dynamic.variant +[" + index + "] " + variant.toString());
        dynamicVariantes.put(index, variant);
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (int i = 1; i <= dynamicVariantes.size(); i++) {
            try {
                sb.append(String.valueOf(i) + " > " + dynamicVariantes.get(i).toString() + "\n");
            } catch (Exception e) {
                sb.append(String.valueOf(i) + " > null" + "\n");
            }
        }
        Log.w(TAG, "profil.dynamics=" + sb.toString());
    }

    /**
     * Returns the stored array itself, so changes the caller makes alter this profile.
     */
    public SparseArray<VirtualStaticVariant> getStaticVariantes() {
        return staticVariantes;
    }

    public SparseArray<VirtualDynamicVariant> getDynamicVariantes() {
        return dynamicVariantes;
    }

    /**
     * SparseArray is not serializable: each kind is written as its count, then key and variant
     * pairs.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        write(out, staticVariantes);
        write(out, dynamicVariantes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject restores name, isCustom and image_name. The arrays then follow in the
        // order writeObject wrote them, static first, then dynamic.
        in.defaultReadObject();
        staticVariantes = read(in);
        dynamicVariantes = read(in);
    }

    private static void write(ObjectOutputStream out, SparseArray<? extends VirtualVariant> variantes) throws IOException {
        out.writeInt(variantes.size());
        for (int i = 0; i < variantes.size(); i++) {
            out.writeInt(variantes.keyAt(i));
            out.writeObject(variantes.valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends VirtualVariant> SparseArray<T> read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        SparseArray<T> variantes = new SparseArray<>(3);
        // The count read first drives the loop, so a count of 0 yields an empty array. The cast is
        // unchecked, so a wrong variant type only fails later, where a value is used as T.
        for (int i = in.readInt(); i > 0; i--) {
            variantes.put(in.readInt(), (T) in.readObject());
        }
        return variantes;
    }

    public String getImage_name() {
        return image_name;
    }
    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    /**
     * Only a name exactly matching one of the six built-in names is translated. Any other name,
     * including null, is returned unchanged.
     */
    public String getTrad() {

        String lang = Locale.getDefault().getLanguage();
        ArrayList<String> al = new ArrayList<>();
        al.add("Multi-Activities");
        al.add("Alpinisme");
        al.add("Trail-running");
        al.add("Trekking");
        al.add("Bivouac");
        al.add("VTT");
        int index = -1;
        int i = 0;
        for (String s : al) {
            if (s.equals(this.name)) {
                index = i;
                break;
            }
            i++;
        }
        if (index == -1) {
            return this.name;
        } else {
            HashMap<String, String[]> hm = new HashMap<>();
            hm.put("EN", new String[]{"Multi-activity", "Mountaineering", "Trail-running", "Trekking", "Bivouac", "Mountain biking"});
            hm.put("FR", new String[]{"Multiactivité", "Alpinisme", "Trail-running", "Trekking", "Bivouac", "VTT"});
            hm.put("DE", new String[]{"Mehrere Aktivitäten", "Bergsteigen", "Trailrunning", "Trekking", "Biwac", "Mountainbiking"});
            hm.put("JA", new String[]{"マルチアクティビティ", "マウンテニアリング", "トレイルランニング", "トレッキング", "ビバーク", "マウンテンバイク"});
            hm.put("IT", new String[]{"Multi-attività", "Alpinismo", "Trail-running", "Trekking", "Bivacco", "MTB"});
            hm.put("ES", new String[]{"Multiactividad", "Alpinismo", "Trail-running", "Trekking", "Vivac", "BTT"});

            // Trace: name "VTT" with language "en" gives index 5 and key "EN", so "Mountain
            // biking" is returned. A language with no entry, such as "pt", returns the name as
            // stored.
            if (hm.get(lang.toUpperCase()) != null && hm.get(lang.toUpperCase()).length > index) {
                return (hm.get(lang.toUpperCase()))[index];
            } else {
                return this.name;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VirtualProfil) {
            VirtualProfil profil = (VirtualProfil) o;

            // Variant contents are not compared, so two profiles with the same name, custom flag,
            // image and variant counts are equal. A null name or image_name on this object gives
            // false.
            if (name == null || !name.equals(profil.getName())) {
                return false;
            }
            if (this.isCustom() != profil.isCustom()) {
                return false;
            }
            if (image_name == null || !image_name.equals(profil.getImage_name())) {
                return false;
            }
            if (dynamicVariantes.size() != profil.getDynamicVariantes().size()) {
                return false;
            }
            if (staticVariantes.size() != profil.getStaticVariantes().size()) {
                return false;
            }

            return true;
        }
        return false;
    }
}
