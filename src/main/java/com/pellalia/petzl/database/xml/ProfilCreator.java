/*
 * Builds a profile and its static and dynamic variants from an XML stream and stores them.
 * createFromXml first creates the Profil and reads the root attributes, writing a base64 image to
 * app storage. It then walks the document through nested readers (profile, description, static and
 * dynamic sections), where each setting element becomes one variant carrying the profile's id.
 * Every model built goes into the static list allElemenCreated, which is cleared at the start of
 * each call and saved in insertion order only once the whole document has parsed. On any exception
 * the profile and image are removed and null is returned. Each reader starts on its element's
 * start tag and returns on that element's end tag.
 */
package com.pellalia.petzl.database.xml;

import com.pellalia.dbmodule.Model;
import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.tools.ImageUtils;
import com.pellalia.petzl.tools.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfilCreator {
    private static final String TAG_ROOT = "Profile";
    private static final String TAG_ROOT_DESCRIPTION = "description";

    private static final String TAG_PROFILE = "profile";
    private static final String TAG_NAME = "name";
    private static final String TAG_IS_FACTORY = "isFactory";
    private static final String TAG_PRODUCT_MODEL = "productModel";

    private static final String TAG_DESCRIPTION = "desc";

    private static final String TAG_FRANCAIS = "FR";
    private static final String TAG_ANGLAIS = "EN";
    private static final String TAG_ALLEMAND = "DE";
    private static final String TAG_ITALIEN = "IT";
    private static final String TAG_JAPONAIS = "JA";
    private static final String TAG_ESPAGNOL = "ES";

    private static final String TAG_STATIC = "static";
    private static final String TAG_DYNAMIC = "dynamic";
    private static final String TAG_SETTING = "setting";

    private static final String TAG_LEVEL = "level";
    private static final String TAG_AUTONOMY = "autonomy";
    private static final String TAG_AUTONOMY_GUARANTEED = "autonomyGuaranteed";
    private static final String TAG_BEHAVIOR = "behavior";
    private static final String TAG_DYNAMIC_BEHAVIOR = "dynamicBehavior";
    private static final String TAG_BEAM_POWER_NARROW  = "beamPowerNarrow";
    private static final String TAG_BEAM_POWER_WIDE = "beamPowerWide";

    private static final String TAG_READING_THRESHOLD = "readingThreshold";
    private static final String TAG_BEAM_NARROW_START_DISTANCE  = "beamNarrowStartDistance";
    private static final String TAG_BEAM_NARROW_THRESHOLD_MAX  = "beamNarrowThresholdMax";
    private static final String TAG_BEAM_WIDE_THRESHOLD_MAX  = "beamWideThresholdMax";
    private static final String TAG_BEAM_WIDE_THRESHOLD_MAX_WHEN_NARROW_IS_MAX  = "beamWideThresholdMaxWhenBeamNarrowIsMax";

    private static final String TAG_IMAGE = "image";
    /**
     * Shared by all calls: holds the profile at index 0 followed by each variant in document
     * order, and nothing in it is saved until parsing completes.
     */
    private static final ArrayList<Model> allElemenCreated = new ArrayList<>();


    public static Profil createFromXml(DBContext dbContext, InputStream xmlData) {
        // Clearing first drops models left from an earlier call, including a failed one, so only
        // this document's models get saved.
        allElemenCreated.clear();

        Profil profil = new Profil();
        // The profile is created before parsing because each setting reader copies profil.getId()
        // into its variant.
        profil.synchroneCreation(dbContext);
        allElemenCreated.add(profil);
        try {
            XmlPullParser xmlPullParser = XmlUtils.getParser(xmlData, false);
            // The parser from XmlUtils.getParser must sit on the Profile start tag; otherwise
            // require throws and the cleanup below runs.
            xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_ROOT);
            // Root attributes other than productModel and image are ignored.
            for (int i = 0, count = xmlPullParser.getAttributeCount(); i < count; i++) {
                String attributName = xmlPullParser.getAttributeName(i);
                if (attributName.equals(TAG_PRODUCT_MODEL)){
                    profil.setProductModel(XmlUtils.readAttributLikeText(xmlPullParser, i));
                }
                if (attributName.equals(TAG_IMAGE)){
                    // The current time in milliseconds, as a decimal string, becomes the image
                    // file name; the same name is stored on the profile and later passed to
                    // deleteFile.
                    String nameImage = String.valueOf(System.currentTimeMillis());
                    // The image is written during parsing, before the profile is saved; a later
                    // parse error removes it again.
                    ImageUtils.saveImageInContextFromBase64(nameImage, XmlUtils.readAttributLikeText(xmlPullParser, i), dbContext.getFragmentActivity().getBaseContext());
                    profil.setImageName(nameImage);
                }
            }

            // Loops until the first END_TAG, which is the root's own because each child reader
            // consumes its element through its end tag; text events are passed over and unknown
            // elements go to XmlUtils.skip.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Every profile element writes into the same Profil, so a later one overwrites the
                // name and descriptions and adds further variants.
                switch (xmlPullParser.getName()) {
                    case TAG_PROFILE:
                        readTagProfile(xmlPullParser, profil);
                        break;
                    default:
                        XmlUtils.skip(xmlPullParser);
                }
            }
            // Confirms the loop stopped on the root's end tag; anything after it is not read.
            xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_ROOT);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            // On any failure the profile row created above and its image are deleted and null is
            // returned; the variants have not been saved yet, so nothing else needs deleting.
            profil.delete(dbContext);
            if (profil.getImageName() != null) {
                dbContext.getFragmentActivity().getBaseContext().deleteFile(profil.getImageName());
            }
            return null;
        } catch (Exception e){
            e.printStackTrace();
            profil.delete(dbContext);
            if (profil.getImageName() != null) {
                dbContext.getFragmentActivity().getBaseContext().deleteFile(profil.getImageName());
            }
            return null;
        }

        // Reached only on success: the profile is saved first, then its variants in document
        // order.
        for (Model model : allElemenCreated) {
            model.saveElement(dbContext);
        }
        return profil;
    }

    private static void readTagProfile(XmlPullParser xmlPullParser, Profil profil) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_PROFILE);

        // isFactory is stored inverted, so a true reading gives isCustom false and a false reading
        // gives true; other attributes are ignored.
        for (int i = 0, count = xmlPullParser.getAttributeCount(); i < count; i++) {
            switch (xmlPullParser.getAttributeName(i)) {
                case TAG_NAME:
                    profil.setName(XmlUtils.readAttributLikeText(xmlPullParser, i));
                    break;
                case TAG_IS_FACTORY:
                    profil.setIsCustom(!XmlUtils.readAttributLikeBoolean(xmlPullParser, i));
                    break;
            }
        }

        // Several static or dynamic sections may appear, and each one adds its variants to
        // allElemenCreated.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (xmlPullParser.getName()) {
                case TAG_ROOT_DESCRIPTION:
                    readTagRootDescription(xmlPullParser, profil);
                    break;
                case TAG_STATIC:
                    readTagStatic(xmlPullParser, profil);
                    break;
                case TAG_DYNAMIC:
                    readTagDynamic(xmlPullParser, profil);
                    break;
                default:
                    XmlUtils.skip(xmlPullParser);
            }
        }
        // Confirms the loop stopped on the profile's own end tag, so the caller's loop continues
        // with the next sibling.
        xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_PROFILE);
    }

    private static void readTagRootDescription(XmlPullParser xmlPullParser, Profil profil) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_ROOT_DESCRIPTION);

        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Only desc children are read; if several appear, a later one overwrites any language
            // it repeats.
            if (xmlPullParser.getName().equals(TAG_DESCRIPTION)) {
                readTagDescription(xmlPullParser, profil);
            } else {
                XmlUtils.skip(xmlPullParser);
            }
        }
        xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_ROOT_DESCRIPTION);
    }

    private static void readTagDescription(XmlPullParser xmlPullParser, Profil profil) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_DESCRIPTION);
        // Each language-code attribute fills one description field; codes not listed here leave
        // the profile unchanged.
        for (int i = 0, count = xmlPullParser.getAttributeCount(); i < count; i++) {
            switch (xmlPullParser.getAttributeName(i)) {
                case TAG_FRANCAIS:
                    profil.setDescription_fr(XmlUtils.readAttributLikeText(xmlPullParser, i));
                    break;
                case TAG_ANGLAIS:
                    profil.setDescription_en(XmlUtils.readAttributLikeText(xmlPullParser, i));
                    break;
                case TAG_ALLEMAND:
                    profil.setDescription_de(XmlUtils.readAttributLikeText(xmlPullParser, i));
                    break;
                case TAG_ITALIEN:
                    profil.setDescription_it(XmlUtils.readAttributLikeText(xmlPullParser, i));
                    break;
                case TAG_JAPONAIS:
                    profil.setDescription_ja(XmlUtils.readAttributLikeText(xmlPullParser, i));
                    break;
                case TAG_ESPAGNOL:
                    profil.setDescription_es(XmlUtils.readAttributLikeText(xmlPullParser, i));
                    break;
            }
        }
        // nextTag skips whitespace and expects a tag, so desc must hold nothing but whitespace:
        // text makes nextTag throw, and a child element makes require throw.
        xmlPullParser.nextTag();
        xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_DESCRIPTION);
    }

    /**
     * Called only while the parser stands on a static start tag, as require checks.
     */
    private static void readTagStatic(XmlPullParser xmlPullParser, Profil profil) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_STATIC);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (xmlPullParser.getName().equals(TAG_SETTING)) {
                readTagStaticSetting(xmlPullParser, profil);
            } else {
                XmlUtils.skip(xmlPullParser);
            }
        }
        xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_STATIC);
    }

    private static void readTagStaticSetting(XmlPullParser xmlPullParser, Profil profil) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_SETTING);
        // One StaticVariant per setting element, linked to the profile by its id before any
        // attribute is read.
        StaticVariant staticVariant = new StaticVariant();
        staticVariant.setIdProfil(profil.getId());
        // Static settings take guaranteed autonomy from the autonomy attribute and behavior from
        // behavior; absent attributes leave whatever the new variant already holds.
        for (int i = 0, count = xmlPullParser.getAttributeCount(); i < count; i++) {
            switch (xmlPullParser.getAttributeName(i)) {
                case TAG_LEVEL:
                    staticVariant.setLevel(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_AUTONOMY:
                    staticVariant.setAutonomyGuaranteed(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_BEHAVIOR:
                    staticVariant.setBehavior(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_BEAM_POWER_NARROW:
                    staticVariant.setBeamPowerNarrow(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_BEAM_POWER_WIDE:
                    staticVariant.setBeamPowerWide(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
            }
        }
        // Like desc, a setting must be empty; the variant is added only after its end tag is
        // confirmed.
        xmlPullParser.nextTag();
        xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_SETTING);
        allElemenCreated.add(staticVariant);
    }

    private static void readTagDynamic(XmlPullParser xmlPullParser, Profil profil) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_DYNAMIC);
        // Same loop as readTagStatic, but each setting becomes a DynamicVariant.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (xmlPullParser.getName().equals(TAG_SETTING)) {
                readTagDynamicSetting(xmlPullParser, profil);
            } else {
                XmlUtils.skip(xmlPullParser);
            }
        }
        xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_DYNAMIC);
    }

    private static void readTagDynamicSetting(XmlPullParser xmlPullParser, Profil profil) throws IOException, XmlPullParserException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, TAG_SETTING);
        DynamicVariant dynamicVariant = new DynamicVariant();
        dynamicVariant.setIdProfil(profil.getId());
        // Dynamic settings use autonomyGuaranteed and dynamicBehavior for the fields the static
        // reader takes from autonomy and behavior, plus five threshold and distance attributes;
        // unknown names are ignored.
        for (int i = 0, count = xmlPullParser.getAttributeCount(); i < count; i++) {
            switch (xmlPullParser.getAttributeName(i)) {
                case TAG_LEVEL:
                    dynamicVariant.setLevel(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_AUTONOMY_GUARANTEED:
                    dynamicVariant.setAutonomyGuaranteed(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_DYNAMIC_BEHAVIOR:
                    dynamicVariant.setBehavior(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_READING_THRESHOLD:
                    dynamicVariant.setReadindThreshold(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_BEAM_NARROW_START_DISTANCE:
                    dynamicVariant.setBeamNarrowStartDistance(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_BEAM_NARROW_THRESHOLD_MAX:
                    dynamicVariant.setBeamNarrowThresholdMax(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_BEAM_WIDE_THRESHOLD_MAX:
                    dynamicVariant.setBeamWideThresholdMax(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
                case TAG_BEAM_WIDE_THRESHOLD_MAX_WHEN_NARROW_IS_MAX:
                    dynamicVariant.setBeamWideThresholdMaxWhenNarrowIsMax(XmlUtils.readAttributLikeInt(xmlPullParser, i));
                    break;
            }
        }
        xmlPullParser.nextTag();
        xmlPullParser.require(XmlPullParser.END_TAG, null, TAG_SETTING);
        // Variants enter the list in the order their settings appear, whether static or dynamic,
        // and are saved in that order.
        allElemenCreated.add(dynamicVariant);
    }
}
