/*
 * Estimates how far a lamp lights, as a whole number, from the narrow and wide beam powers of a
 * static or dynamic variant. Each method turns a beam power into an intensity with a quadratic,
 * weights and sums the intensities, then doubles the square root and rounds it. The coefficients,
 * weights and limits differ between NaoPlus lamps and other lamps, and behavior 5 uses the wide
 * beam alone.
 */
package com.pellalia.petzl.appliances.calculators;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;

/**
 * Classe utilisé pour calculer la distance de vue de la lampe
 */

public class Distances {

    protected final static double CAPACITE_BATTERIE_DE_BASE = 1630 ;
    protected static final double CLMOY = 1;
    protected static final double CLMAX = 1.533;

    // distance éclairée d'une variante statique selon la puissance des faisceaux étroit et large
    public static int getForStaticVariant(int faisceauEtroit, int faisceauLarge, int comportement, int autonomieGarantie, LampVirtualDevice lampe){
        double distance = 0;

        // NaoPlus uses the quadratic -3.156e-4·p² plus a linear term: 0.388587 for the wide beam
        // alone in behavior 5, and 0.71262 for both beams otherwise, with narrow weighted 10.4 and
        // wide 2.96.
        if(lampe instanceof NaoPlusVirtualDevice){

            if(comportement == 5){
                distance = Math.pow(10, -4) * -3.156 * Math.pow(faisceauLarge, 2) + faisceauLarge * 0.388587 ; // on multiplie par 2 car ce sont des résultat en rayon (rayon*2 = diamère)
                // Example: a wide power of 1000 gives -315.6 + 388.587 = 72.987, times 2.96 is
                // 216.04, root 14.70, doubled 29.4, rounded to 29. A negative quadratic gives NaN
                // under the root, which Math.round turns into 0.
                distance = Math.round(Math.sqrt(distance * 2.96 )*2);
                if(distance > 3000 || distance<0)
                    distance = 0;
            } else {
                double I = Math.pow(10, -4) * -3.156 * Math.pow(faisceauEtroit, 2) + faisceauEtroit * 0.71262 ;
                distance = Math.pow(10, -4) * -3.156 * Math.pow(faisceauLarge, 2) + faisceauLarge * 0.71262 ;
                distance = Math.round(Math.sqrt(distance * 2.96 + I * 10.4 )*2);
                // This branch applies only a ceiling, so results above 140 are held at 140.
                if(distance > 140)
                    distance = 140;
            }

        }else{

            double I;
            if(comportement == 5){
                distance = Math.pow(faisceauLarge, 2) * -0.000344 + faisceauLarge * 0.4077 - 11.29;
                distance = Math.round(Math.sqrt(distance * 2.96 )*2);
                if(distance > 3000 || distance<0)
                    distance = 0;
                // Runs after the range check, so a behavior 5 result here is either 0 or at most
                // 140.
                if(distance > 140)
                    distance = 140;
            } else {
                I = Math.pow(faisceauLarge, 2) * -0.000344 + faisceauLarge * 0.4077 - 11.29 ; //cité en cd
                distance = Math.pow(faisceauEtroit, 2) * -0.000344 + faisceauEtroit * 0.4077 - 11.29 ;
                // The wide intensity is weighted 3.3 and the narrow 16.8. With both powers at 500,
                // each intensity is 106.56, the sum is 2141.9, the root 46.28, and doubling and
                // rounding gives 93. This branch has no 140 ceiling.
                distance = Math.round(Math.sqrt(I * 3.3 + distance * 16.8 )*2);
                if(distance > 3000 || distance<0)
                    distance = 0;
            }
        }



        return (int) distance;
    }

    public static int getForDynamicVariant(int autonomieFinal, int faisceauEtroit, int faisceauLarge, int comportement, LampVirtualDevice lampe){
        double r;

        // A final autonomy of 0 returns a distance of 0 before either beam power is used.
        if(autonomieFinal == 0)
            return 0;

        if(lampe instanceof NaoPlusVirtualDevice){

            if(comportement == 5){
                r = Math.pow(10, -5) * -2.182 * Math.pow(faisceauLarge, 2) + faisceauLarge * 0.388587 ;
                r = Math.round(Math.sqrt(r * 2.96 )*2);
            } else {

                r = Math.pow(10, -5) * -2.182 * Math.pow(faisceauLarge, 2) + faisceauLarge * 0.388587 ; // on multiplie par 2 car ce sont des résultat en rayon (rayon*2 = diamère)
                double etroit = Math.pow(10, -5) * -2.182 * Math.pow(faisceauEtroit, 2) + faisceauEtroit * 0.388587 ;
                r = Math.round(Math.sqrt(r * 2.96 + etroit * 10.4 )*2);
            }
            // Besides the 140 ceiling, behavior 6 with a narrow power of 1000 and a wide power of
            // 700 is forced to exactly 140, whatever the formula gave.
            if(r > 140 || (comportement == 6 && faisceauEtroit == 1000 && faisceauLarge == 700))
                r = 140;
        } else{
            double carreEtroit,carreLarge ;
            double large;

            carreLarge = Math.pow( faisceauLarge ,2)* -0.0000796 + faisceauLarge* 0.2189 + 11.194;
            carreEtroit = Math.pow( faisceauEtroit ,2)* -0.0000796F + faisceauEtroit * 0.2189F + 11.194F;

            // Negative intensities are made positive, so the sum under the square root below is
            // never negative.
            if(carreLarge <0)
                carreLarge *= -1;
            if(carreEtroit <0)
                carreEtroit *= -1;
            if(comportement == 5){

                // Behavior 5 ignores carreLarge and uses its own quadratic on the wide power,
                // weighted 3.3, with no range check afterwards.
                large = Math.pow( faisceauLarge , 2) * -0.0000005119 + faisceauLarge * 0.0796615 ;
                r = Math.round(Math.sqrt(large * 3.3 )*2);

            }else {

                r = Math.sqrt((carreLarge * 3.3 + carreEtroit * 16.8));

                r = Math.round(r * 2);
                // Results above 1500 are reported as 0, not capped.
                if (r > 1500||r<0)
                    r = 0;
            }
        }

        return (int)r;
    }
}
