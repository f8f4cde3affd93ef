/*
 * Keeps app-wide state in one lazily created instance: the current profile id, a connection flag,
 * a red flag and the tab layout, all reached through static methods. Changing the profile or the
 * connection pushes a Nao flag into the registered tab layout. setTabLayout must be called before
 * isNao, and before setCurrentProfil with a profile that has a product model, because both use the
 * layout without a null check.
 */
package com.pellalia.petzl.tools;

import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.custom_widgets.CustomSlidingTabLayout;
import com.pellalia.petzl.database.model.Profil;

/**
 * Contains global var of app
 */
public class LightUtils {
    public static final int NBE_MAX_VARIANT = 3;
    private static LightUtils Instance;
    /**
     * 0 means no current profile; setCurrentProfil stores it when given null.
     */
    private long idCurrentProfil = 0;
    private boolean isConnected = false;
    private CustomSlidingTabLayout tabLayout = null;
    private boolean isRed;

    private LightUtils() {
    }

    /**
     * Creates the instance on first use; every static method goes through here, so they all share
     * one set of fields.
     */
    private static LightUtils getInstance() {
        if (Instance == null) {
            Instance = new LightUtils();
        }
        return Instance;
    }

    public static long getIdCurrentProfil() {
        return getInstance().idCurrentProfil;
    }

    /**
     * Stores the profile id, or 0 for null. The Nao flag is set only when a product model exists,
     * and only the exact lowercase "nao" gives true. Listeners on the Profil table are then
     * notified through the DBContext.
     */
    public static void setCurrentProfil(DBContext context, Profil profil) {
        if (profil == null) {
            getInstance().idCurrentProfil = 0;
        } else {
            getInstance().idCurrentProfil = profil.getId();
        }
        if (profil != null && profil.getProductModel() != null) {
            getInstance().tabLayout.setIsNao(profil.getProductModel().equals("nao"));
        }
        context.notifyTableChange(Profil.class);
    }

    public static boolean isConnected() {
        return getInstance().isConnected;
    }

    /**
     * The flag changes at once, but the tab updates are posted to the layout and run later. A null
     * device fails the instanceof test, so the Nao flag becomes false.
     */
    public static void setIsConnected(boolean isConnected, final LampVirtualDevice device) {
        getInstance().isConnected = isConnected;
        if (getInstance().getTabLayout() != null)
            getInstance().getTabLayout().post(new Runnable() {
                @Override
                public void run() {
                    getInstance().getTabLayout().setIsNao(device instanceof NaoPlusVirtualDevice);
                    getInstance().getTabLayout().changeStateForLive();
                    getInstance().getTabLayout().changeStateForProfiles();
                }
            });
    }

    public static boolean isNao() {
        return getInstance().getTabLayout().isNao();
    }


    public static boolean isRed() {
        return getInstance().isRed;
    }

    public static void setRed(boolean red) {
        getInstance().isRed = red;
    }

    /**
     * This is an instance method, unlike the others, but it still reads the shared instance's
     * layout.
     */
    public CustomSlidingTabLayout getTabLayout() {
        return getInstance().tabLayout;
    }

    public static void setTabLayout(CustomSlidingTabLayout tabLayout) {
        getInstance().tabLayout = tabLayout;
    }
}
