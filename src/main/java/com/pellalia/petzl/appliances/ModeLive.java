package com.pellalia.petzl.appliances;

import android.util.Log;

import com.pellalia.petzl.appliances.calculators.VariantGenerator;

/**
 * Création des variantes en mode live.
 *
 * L'état du mode live est conservé de manière statique, indépendamment de l'activité en cours.
 *
 */

public class ModeLive {

    private static final String TAG = "ModeLive";

    /**
     * State is static, so only one live session exists at a time and a new start replaces it.
     */
    private static boolean isStaticVariant;

    private static int behavior;

    private static int numeroVariante;

    private static LampVirtualDevice device;

    /**
     *	Création d'une nouvelles instance de variante pour mode live.
     */

    public static void startNewModeLive(boolean isStaticVariantMode, int behaviorMode, int numero, LampVirtualDevice currentDevice)
    {
        isStaticVariant = isStaticVariantMode;

        behavior 		= behaviorMode;

        numeroVariante 	= numero;

        device 			= currentDevice;

    }

    /**
     * Met à jour l'autonomie de la variante en cours sur la Lampe.
     *
     * @param autonomie a mettre à jour dans la variante
     */
    public static void updateAutonomie(int autonomie) {

        // startNewModeLive must run first; otherwise device is null and this throws.
        if(isStaticVariant) {
            // Création d'une instance de Variante statique
            Log.i(TAG, "updateAutonomie.setStaticVariant");
            // The generated variant overwrites the variant at numeroVariante on the device.
            device.setStaticVariant(VariantGenerator.getStaticVariant(autonomie, behavior, device),numeroVariante);
        }
        else {
            // Création d'une instance de Variante dynamique
            Log.i(TAG, "updateAutonomie.setDynamicVariant");
            device.setDynamicVariant(VariantGenerator.getDynamicVariant(autonomie, behavior, device),numeroVariante);
        }

    }
}
