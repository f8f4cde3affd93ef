/*
 * Derives the beam settings of static and dynamic lamp variants from a guaranteed autonomy, a
 * behavior number and the lamp's battery capacity. getStaticVariant and getDynamicVariant create
 * the variant, store the behavior and autonomy, then call the matching update method, which reads
 * those two values back, so a direct caller of an update method must set them first. Each update
 * method divides capacity by autonomy, scales it by a behavior-specific constant to get the narrow
 * value, and multiplies that by a behavior-specific factor for the wide beam. NaoPlus lamps take a
 * separate branch that caps values at 1000.
 */
package com.pellalia.petzl.appliances.calculators;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.StaticVariant;

public class VariantGenerator {
    /**
     * Capacity used by both update methods when the lamp argument is null.
     */
    private final static double CAPACITE_BATTERIE_DE_BASE = 1630;
    private static final double CLMOY = 1; 
    private static final double CIMAX_NAO = 7.875;
    /**
     * CLMOY and CLMAX scale the base value in the non-NaoPlus dynamic calculation, and CIMAX_NAO
     * scales it in the NaoPlus one.
     */
    private static final double CLMAX = 1.533;

    public static StaticVariant getStaticVariant(int autonomy, int behavior, LampVirtualDevice lampe) {
        StaticVariant variant = new StaticVariant();

        variant.setBehavior(behavior);
        variant.setAutonomyGuaranteed(autonomy);

        updateStaticVariant(variant, lampe);

        return variant;
    }

    public static DynamicVariant getDynamicVariant(int autonomy, int behavior, LampVirtualDevice lampe) {
        DynamicVariant variant = new DynamicVariant();

        variant.setBehavior(behavior);
        variant.setAutonomyGuaranteed(autonomy);
        updateDynamicVariant(variant, lampe);

        return variant;
    }

    public static void updateStaticVariant(StaticVariant variant, LampVirtualDevice lampe) {
        // For NaoPlus the wide beam is coef times the narrow one; behavior 1 and any unlisted
        // behavior fall to the default of 0.5.
        if (lampe instanceof NaoPlusVirtualDevice) {
            //facteur des faisceaux réferent a nao large
            float coef;

            switch (variant.getBehavior()) {
                case 2:
                    coef = 0.8f;
                    break;
                case 3:
                    coef = 2f;
                    break;
                case 4:
                    coef = 3.333f;
                    break;
                case 5:
                    coef = 0;
                    break;
                case 6:
                    coef = 0.7f;
                    break;
                default:
                    coef = 0.5f;
                    break;
            }

            // The capacity is requested for the guaranteed autonomy itself, while the other branch
            // asks for getCapacite(0). Autonomy is then a divisor, so it must be non-zero.
            double capacite = lampe.getBatteryInfo().getCapacite(variant.getAutonomyGuaranteed());
            double valueNaoEtroit = capacite / variant.getAutonomyGuaranteed() * 60;
            if (variant.getBehavior() == 5) {
                // With coef 0 this is value × 1000 / 1250; only the wide beam gets a power and the
                // narrow one is set to 0.
                valueNaoEtroit = valueNaoEtroit * 1000 / (1250f * (coef + 1));
                variant.setBeamPowerWide((int) Math.round(valueNaoEtroit));
                if (variant.getBeamPowerWide() > 1000)
                    variant.setBeamPowerWide(1000);
                variant.setBeamPowerNarrow(0);
            } else {

                // Example: a capacity of 1000 with autonomy 120 gives a value of 500. Behavior 3
                // (coef 2) then gives 500 × 1000 / 3750 = 133.3, stored as 133, and the wide beam
                // becomes round(2 × 133) = 266.
                valueNaoEtroit = valueNaoEtroit * 1000 / (1250f * (1 + coef));
                variant.setBeamPowerNarrow((int) Math.round(valueNaoEtroit));
                if (variant.getBeamPowerNarrow() > 1000)
                    variant.setBeamPowerNarrow(1000);
                // The wide power comes from the narrow power after its 1000 cap. With coef 3.333,
                // a capped narrow power of 1000 yields 3333, which the check below brings back to
                // 1000.
                valueNaoEtroit = Math.round(coef * variant.getBeamPowerNarrow());
                variant.setBeamPowerWide((int) valueNaoEtroit);
            }
            if (variant.getBeamPowerWide() > 1000)
                variant.setBeamPowerWide(1000);
        } else {
            int autonomy = variant.getAutonomyGuaranteed();
            double capacite;
            double t;
            double coef;

            // A null lamp takes the default capacity instead of being dereferenced.
            if ((lampe != null))
                capacite = lampe.getBatteryInfo().getCapacite(0);
            else
                capacite = CAPACITE_BATTERIE_DE_BASE;

            switch (variant.getBehavior()) {
                case 5:
                    coef = 0;
                    variant.setBeamPowerNarrow(0);
                    // Example: a capacity of 1000 with autonomy 100 gives 600, then 600 / 500 ×
                    // 1000 = 1200 for the wide power, truncated by the int cast; the narrow power
                    // stays 0.
                    t = capacite / autonomy * 60;
                    t = t / 500 * 1000;

                    variant.setBeamPowerWide((int) t);
                    break;
                default:
                    // la puissance étroite est tronquée à l'entier avant d'appliquer le facteur du faisceau large
                    double valeur;
                    coef = 0;
                    // Behaviors 1 to 4 each have their own divisor (1425, 1200, 1800, 2466.5) and
                    // wide factor (1.25, 0.8, 2, 3.333). No 1000 cap is applied in this branch.
                    switch (variant.getBehavior()) {
                        case 1:
                            coef = 1.25;
                            valeur = 60 * (capacite / autonomy);
                            valeur = valeur / 1425;
                            valeur = (int) (valeur * 1000);
                            // Example: behavior 1 with the default 1630 and autonomy 600 gives 163
                            // / 1425 × 1000 = 114.4, truncated to 114 for narrow. Then 114 × 1.25
                            // = 142.5 gives a wide power of 142.
                            variant.setBeamPowerNarrow((int) valeur);
                            valeur *= coef;
                            variant.setBeamPowerWide((int) valeur);
                            break;

                        case 2:
                            coef = 0.8;
                            valeur = 60 * (capacite / autonomy);
                            valeur = valeur / 1200;
                            valeur = (int) (valeur * 1000);
                            variant.setBeamPowerNarrow((int) valeur);
                            valeur *= coef;
                            variant.setBeamPowerWide((int) valeur);
                            break;
                        case 3:
                            coef = 2;
                            valeur = 60 * (capacite / autonomy);
                            valeur = valeur / 1800;
                            valeur = (int) (valeur * 1000);
                            variant.setBeamPowerNarrow((int) valeur);
                            valeur *= coef;
                            variant.setBeamPowerWide((int) valeur);
                            break;
                        case 4:
                            coef = 3.333;

                            valeur = 60 * (capacite / autonomy);
                            valeur = valeur / 2466.5;
                            valeur = (int) (valeur * 1000);

                            variant.setBeamPowerNarrow((int) valeur);
                            valeur *= coef;
                            variant.setBeamPowerWide((int) valeur);
                            break;
                        // Any behavior other than 1 to 5, such as 6, leaves both beam powers as
                        // they already were on the variant.
                        default:
                            break;
                    }
                    break;
            }

        }
    }

    public static void updateDynamicVariant(DynamicVariant variant, LampVirtualDevice lampe) {
        float facteurFaisceau;

        if (lampe instanceof NaoPlusVirtualDevice) {
            // facteur du faisceau large et réglages propres à chaque comportement
            switch (variant.getBehavior()) {
                case 1:
                    facteurFaisceau = 1;

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);

                    variant.setBeamNarrowStartDistance(2);

                    variant.setReadindThreshold(20);
                    break;
                case 2:
                    facteurFaisceau = 0.8f;

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);

                    variant.setBeamNarrowStartDistance(2);

                    variant.setReadindThreshold(20);
                    break;
                case 3:
                    facteurFaisceau = 1.4f;

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);

                    variant.setBeamNarrowStartDistance(1);

                    variant.setReadindThreshold(20);
                    break;
                case 4:
                    facteurFaisceau = 3.333f;

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);

                    variant.setBeamNarrowStartDistance(1);

                    variant.setReadindThreshold(20);
                    break;
                case 5:
                    facteurFaisceau = 0;

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);

                    variant.setBeamNarrowStartDistance(2);

                    variant.setReadindThreshold(20);
                    break;
                case 6:
                    facteurFaisceau = 0.7f;

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);

                    variant.setBeamNarrowStartDistance(2);

                    variant.setReadindThreshold(20);
                    break;
                default:
                    facteurFaisceau = 1;
            }
            // Here capacity is divided by autonomy × 60.0 rather than multiplied by 60 as in the
            // static method, then scaled by CIMAX_NAO. The 60.0 literal makes the product a
            // double.
            double t = lampe.getBatteryInfo().getCapacite(variant.getAutonomyGuaranteed()) / (variant.getAutonomyGuaranteed() * 60.0) * CIMAX_NAO;

            if (variant.getBehavior() == 5) {
                // Behavior 5 sets only the wide threshold; the narrow threshold keeps whatever
                // value the variant already held.
                t = Math.round(t * 1000000 / (1250 * (facteurFaisceau + 1)));
                variant.setBeamWideThresholdMax((int) t);
                if (variant.getBeamWideThresholdMax() > 1000)
                    variant.setBeamWideThresholdMax(1000);
            } else {
                // Example: a capacity of 900 with autonomy 120 gives t = 900 / 7200 × 7.875 =
                // 0.984375. Behavior 1 (factor 1) then gives 984375 / 2500 = 393.75, rounded to
                // 394 for narrow, and the wide threshold is also 394.
                t = Math.round(t * 1000000 / (1250 * (1 + facteurFaisceau)));
                variant.setBeamNarrowThresholdMax((int) t);

                if (variant.getBeamNarrowThresholdMax() > 1000)
                    variant.setBeamNarrowThresholdMax(1000);

                // The narrow threshold is clamped to the range 0 to 1000 before the wide threshold
                // is derived from it.
                if (variant.getBeamNarrowThresholdMax() < 0)
                    variant.setBeamNarrowThresholdMax(0);

                // The int × float product is rounded with Math.round(float), which returns an int
                // directly.
                variant.setBeamWideThresholdMax(Math.round(variant.getBeamNarrowThresholdMax() * facteurFaisceau));

                if (variant.getBeamWideThresholdMax() > 1000)
                    variant.setBeamWideThresholdMax(1000);
            }

        } else {
            double t;
            int autonomyGuaranteed;
            double capacite;
            double coef;

            autonomyGuaranteed = variant.getAutonomyGuaranteed();

            if ((lampe != null))
                capacite = lampe.getBatteryInfo().getCapacite(0);
            else
                capacite = CAPACITE_BATTERIE_DE_BASE;

            // A negative capacity from the lamp is replaced by 1800.
            if (capacite < 0)
                capacite = 1800;


            // Example: the default 1630 with autonomy 600 gives 163 × 1 × 1.533 ≈ 249.88.
            t = capacite / autonomyGuaranteed * 60 * CLMOY * CLMAX;
            // Behaviors outside 1 to 5, including 6, match no case and leave every threshold and
            // setting unchanged. This branch applies no 1000 cap.
            switch (variant.getBehavior()) {
                case 1:
                    coef = 1;
                    variant.setBeamNarrowStartDistance(2);
                    t = t / 1000 * 1000;
                    // Continuing the example, behavior 1 stores 249 for both thresholds. Behavior
                    // 2 gives 249.88 / 960 × 1000 = 260.29, so narrow is 260 and wide is
                    // (int)(260.29 × 0.8) = 208.
                    variant.setBeamNarrowThresholdMax((int) t);
                    // The wide threshold multiplies the untruncated t, not the stored int that the
                    // static method uses.
                    variant.setBeamWideThresholdMax((int) (t * coef));

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);
                    variant.setReadindThreshold(20);
                    break;
                case 2:
                    coef = 0.8;
                    variant.setBeamNarrowStartDistance(2);
                    t = t / 960 * 1000;
                    variant.setBeamNarrowThresholdMax((int) t);
                    variant.setBeamWideThresholdMax((int) (t * coef));

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);
                    variant.setReadindThreshold(20);
                    break;
                case 3:
                    coef = 1.429;
                    // Only behavior 3 uses a start distance of 1 here; in the NaoPlus branch
                    // behavior 4 does too.
                    variant.setBeamNarrowStartDistance(1);
                    t = t / 1085.8 * 1000;
                    variant.setBeamNarrowThresholdMax((int) t);
                    variant.setBeamWideThresholdMax((int) (t * coef));

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);
                    variant.setReadindThreshold(20);
                    break;
                case 4:
                    coef = 3.333;
                    variant.setBeamNarrowStartDistance(2);
                    t = t / 1466.6 * 1000;
                    variant.setBeamNarrowThresholdMax((int) t);
                    variant.setBeamWideThresholdMax((int) (t * coef));

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);
                    variant.setReadindThreshold(20);
                    break;
                case 5:
                    coef = 0;
                    variant.setBeamNarrowStartDistance(2);
                    variant.setBeamNarrowThresholdMax(0);
                    t = t / 500 * 1000;
                    variant.setBeamWideThresholdMax((int) t);

                    variant.setBeamWideThresholdMaxWhenNarrowIsMax(0);
                    variant.setReadindThreshold(20);
                    break;
            }
        }
    }
}
