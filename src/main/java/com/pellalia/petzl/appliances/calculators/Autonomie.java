/*
 * Scales a total autonomy by the battery level and looks up fixed autonomy bounds. getRestant
 * multiplies the level read from BatteryInfo by the total and truncates the result to int.
 * getBorneAutonomie picks a two-value pair from hard-coded tables, chosen by the dynamic flag, the
 * compact flag and a behavior from 1 to 6.
 */
package com.pellalia.petzl.appliances.calculators;

import com.pellalia.petzl.appliances.info.BatteryInfo;

public class Autonomie {
    //retourne l'autonomie restante d'après le niveau de batterie
    public static int getRestant(BatteryInfo batteryInfo, int totalAutonomy){
        // The product is cast to int, which drops the fraction: a level of 0.5 with a total of 601
        // gives 300.5, returned as 300.
        int restant = (int) (batteryInfo.getLevelBase1() * totalAutonomy);
        return restant;
    }

    //on donne un comportement compris entre 1 et x et ca retourne le borne regarend l'autonomie
    public static int[] getBorneAutonomie(int comportement, boolean lampeCompacte , boolean lampeDynamique){

        // The dynamic flag is tested first, then the compact flag, so each of the four
        // combinations has its own table of six pairs, each with the smaller bound first.
        if(lampeDynamique){
            if( lampeCompacte){
                switch (comportement){
                    case 1: return new int[] {80,915 };
                    case 2: return new int[] {80,1110 };
                    case 3: return new int[] {75,915 };
                    case 4: return new int[] {85,960 };
                    // Example: a dynamic, compact lamp with behavior 5 gets {110, 1710}.
                    case 5: return new int[] {110, 1710 };
                    case 6: return new int[] {80,360 };
                }
            } else {
                switch (comportement){
                    case 1: return new int[] {390,1320 };
                    case 2: return new int[] {430, 1320 };
                    case 3: return new int[] {450, 1320 };
                    case 4: return new int[] {570, 1200 };
                    case 5: return new int[] {700,1320 };
                    case 6: return new int[] {150, 360 };
                }
            }
        } else {
            if( lampeCompacte){
                switch (comportement){
                    case 1: return new int[]{150, 2040};
                    case 2: return new int[]{160, 2160};
                    case 3: return new int[]{200, 1800};
                    case 4: return new int[]{160, 1560};
                    case 5: return new int[]{180, 2880};
                    case 6: return new int[]{150, 2160};
                }
            } else {
                // In the static, non-compact table the upper bound is 2160 for every behavior and
                // only the lower bound varies.
                switch (comportement){
                    case 1: return new int[]{ 150, 2160};
                    case 2: return new int[]{ 160, 2160};
                    case 3: return new int[]{ 200, 2160};
                    case 4: return new int[]{ 160, 2160};
                    case 5: return new int[]{ 150, 2160};
                    case 6: return new int[]{ 150, 2160};
                }
            }
        }
        // Reached for any behavior outside 1 to 6, so callers must check for null before reading
        // the pair.
        return null;

    }
}
