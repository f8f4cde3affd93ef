/*
 * Lets the user type a short message and switch an emergency broadcast on the connected lamp on or
 * off. To start, dataForText encodes the message into a bit string, and convertBinaryToHexadecimal
 * turns that string into hex behind a length prefix; the result goes to the activity's virtual
 * device. To stop, a stop command is sent and the text field comes back. The isBroadcast flag
 * decides which branch a tap on the button takes. The text field and an image take turns in one
 * container.
 */
package com.pellalia.petzl.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quadera.ble.queue.PacketQueue;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.custom_widgets.CustomAlertDialog;
import com.pellalia.petzl.services.BluetoothLeService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EmergencyFragment extends Fragment {

    /**
     * Every code is a run of 2-bit symbols, each "00" or "01", so a code's length / 2 is its
     * symbol count. This leaves "10" and "11" free for the separators that dataForText adds. Keys
     * are uppercase letters and digits only.
     */
    private static final Map<String, String> dictionnaryBinary = new HashMap<String, String>();
    /**
     * False while idle and true while a broadcast runs. It flips at the end of each branch of the
     * click listener.
     */
    private Boolean isBroadcast = false;
    /**
     * Kept as a field so the stop branch can put this same EditText back after the image replaced
     * it.
     */
    private EditText txt_edit_msg_emergency = null;
    /**
     * Maps each 4-bit string to its uppercase hex digit. convertBinaryToHexadecimal reads the code
     * four characters at a time through this map.
     */
    private static final Map<String, String> dictionnaryHexadecimal;
    private View mRootView;
    private Tracker mTracker;
    private TextView mEmergencyText;


    static {
        dictionnaryBinary.put("A", "0001");
        dictionnaryBinary.put("B", "01000000");
        dictionnaryBinary.put("C", "01000100");
        dictionnaryBinary.put("D", "010000");
        dictionnaryBinary.put("E", "00");
        dictionnaryBinary.put("F", "000100");
        dictionnaryBinary.put("G", "010100");
        dictionnaryBinary.put("H", "00000000");
        dictionnaryBinary.put("I", "0000");
        dictionnaryBinary.put("J", "00010101");
        dictionnaryBinary.put("K", "010001");
        dictionnaryBinary.put("L", "00010000");
        dictionnaryBinary.put("M", "0101");
        dictionnaryBinary.put("N", "0100");
        dictionnaryBinary.put("O", "010101");
        dictionnaryBinary.put("P", "00010100");
        dictionnaryBinary.put("Q", "01010001");
        dictionnaryBinary.put("R", "000100");
        dictionnaryBinary.put("S", "000000");
        dictionnaryBinary.put("T", "01");
        dictionnaryBinary.put("U", "000001");
        dictionnaryBinary.put("V", "00000001");
        dictionnaryBinary.put("W", "000101");
        dictionnaryBinary.put("X", "01000001");
        dictionnaryBinary.put("Y", "01000101");
        dictionnaryBinary.put("Z", "01010000");
        dictionnaryBinary.put("1", "0001010101");
        dictionnaryBinary.put("2", "0000010101");
        dictionnaryBinary.put("3", "0000000101");
        dictionnaryBinary.put("4", "0000000001");
        dictionnaryBinary.put("5", "0000000000");
        dictionnaryBinary.put("6", "0100000000");
        dictionnaryBinary.put("7", "0101000000");
        dictionnaryBinary.put("8", "0101010000");
        dictionnaryBinary.put("9", "0101010100");
        dictionnaryBinary.put("0", "0101010101");
    }

    static {
        dictionnaryHexadecimal = new HashMap<>();
        dictionnaryHexadecimal.put("0000", "0");
        dictionnaryHexadecimal.put("0001", "1");
        dictionnaryHexadecimal.put("0010", "2");
        dictionnaryHexadecimal.put("0011", "3");
        dictionnaryHexadecimal.put("0100", "4");
        dictionnaryHexadecimal.put("0101", "5");
        dictionnaryHexadecimal.put("0110", "6");
        dictionnaryHexadecimal.put("0111", "7");
        dictionnaryHexadecimal.put("1000", "8");
        dictionnaryHexadecimal.put("1001", "9");
        dictionnaryHexadecimal.put("1010", "A");
        dictionnaryHexadecimal.put("1011", "B");
        dictionnaryHexadecimal.put("1100", "C");
        dictionnaryHexadecimal.put("1101", "D");
        dictionnaryHexadecimal.put("1110", "E");
        dictionnaryHexadecimal.put("1111", "F");
    }

    public EmergencyFragment() {
    }

    public static EmergencyFragment getInstance() {
        return new EmergencyFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_emergency, null);
        initWidgets(view);
        mRootView = view;
        return view;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResume sends screen views through this tracker, and onResume runs after onCreate. The
        // cast requires the application to be an AnalyticsApplication.
        final AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();


    }

    @Override
    public void onResume() {
        super.onResume();
        final LampActivity activity = (LampActivity) getActivity();
        activity.setupUI(mRootView.findViewById(R.id.main_layout_emergency));
        mTracker.setScreenName("EmergencyFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initWidgets(final View view) {

        final Button btn_diffuseMsg = (Button) view.findViewById(R.id.btn_diffuse_msg);
        this.txt_edit_msg_emergency = (EditText) view.findViewById(R.id.txt_edit_msg_emergency);
        mEmergencyText=(TextView)view.findViewById(R.id.urgence_text);

        // If any character of the inserted text falls in a blocked range, the filter returns ""
        // and the whole insertion is dropped; null keeps it as typed. What passes is the space,
        // digits, A-Z and a-z (plus the NUL character), which after uppercasing match the keys of
        // dictionnaryBinary.
        final InputFilter lettreFiltre = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char curChar = source.charAt(i);
                    if (((curChar > 0x00) && (curChar < 0x20)) || ((curChar > 0x20) && (curChar < 0x30)) || ((curChar > 0x39) && (curChar < 0x41)) || ((curChar > 0x5A) && (curChar < 0x61)) || (curChar > 0x7A)) {

                        //L'utilisateur ne peut rien taper
                        return "";
                    }
                }
                //L'utilisateur peut écrire
                return null;
            }
        };

        // Limits typed text to 15 characters. Fifteen digits, at 5 units each, give at most 75 +
        // 14 separators + 1 end marker = 90 counted units, so the length prefix stays two hex
        // digits.
        this.txt_edit_msg_emergency.setFilters(new InputFilter[]{lettreFiltre, new InputFilter.LengthFilter(15)});
        this.txt_edit_msg_emergency.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final LinearLayout content_msg_emergency = (LinearLayout) view.findViewById(R.id.content_edit_msg);
        btn_diffuseMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final LampActivity activity = (LampActivity) getActivity();
                // The stop branch does not check the BLE state; it sends the stop command only
                // when the activity and its device are non-null.
                if (isBroadcast) {
                    try {
                        content_msg_emergency.removeAllViewsInLayout();
                        if (null != activity && null != activity.getVirtualDevice())
                            activity.getVirtualDevice().sendStopEmergency();
                        txt_edit_msg_emergency.setText(getResources().getString(R.string.sos_text));
                        final View myView = txt_edit_msg_emergency;
                        btn_diffuseMsg.setText(getResources().getString(R.string.urgence_button));
                        mEmergencyText.setText(R.string.urgence_text);
                        isBroadcast = !isBroadcast;
                        content_msg_emergency.addView(myView);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The start branch needs the BLE service to exist and report STATE_CONNECTED.
                    // Otherwise only the alert dialog appears and the flag and views stay as they
                    // were.
                    final BluetoothLeService leService = activity.getBLEService();
                    // status 2: connected
                    if (null != leService && leService.getStatus() == BluetoothLeService.STATE_CONNECTED) {
                        content_msg_emergency.removeAllViewsInLayout();
                        final ImageView img = new ImageView(v.getContext());
                        // The image that replaces the field is the NaoPlus picture for a
                        // NaoPlusVirtualDevice and the camera picture for any other device.
                        if(((LampActivity) getActivity()).getVirtualDevice() instanceof NaoPlusVirtualDevice)
                            img.setImageResource(R.drawable.nao_emergency);
                        else
                            img.setImageResource(R.drawable.picture_camera);
                        btn_diffuseMsg.setText(getResources().getString(R.string.btn_stop_broadcast_msg));
                        mEmergencyText.setText(R.string.urgence_text_diffuse);
                        Log.i("msg", txt_edit_msg_emergency.getText().toString());

                        // The field was detached just above but still holds the typed text, which
                        // is encoded and sent here.
                        dataForText(txt_edit_msg_emergency.getText().toString());
                        isBroadcast = !isBroadcast;
                        content_msg_emergency.addView(img);
                    } else {
                        CustomAlertDialog.getAlertDialog(activity, R.string.not_connected_for_urgence, R.string.ok, 0, null, null).show();
                    }
                }
            }
        });
    }

    /**
     * Appends each character's code, "10" between the letters of a word and "11" between words.
     * nbBytes counts 2-bit units: a code adds length / 2, and each separator and the end marker
     * add 1. Example "SOS": 000000 10 010101 10 000000 is 22 bits and 11 units. Since 22 % 8 = 6,
     * "11" is added, giving 24 bits and 12 units, and the string sent is "0c025603".
     */
    private void dataForText(final String text) {

        // Splitting on single spaces makes repeated spaces produce empty words, each adding only a
        // "11". Empty text gives one empty word, an empty code and the string "00".
        final String listMsg[] = text.toUpperCase(Locale.ENGLISH).trim().split(" ");
        final StringBuilder code = new StringBuilder();
        int nbBytes = 0;

        for (int i = 0; i < listMsg.length; i++) {
            final String msg = listMsg[i];
            for (int j = 0; j < msg.length(); j++) {
                code.append(dictionnaryBinary.get(Character.toString(msg.charAt(j))));
                nbBytes = nbBytes + dictionnaryBinary.get(Character.toString(msg.charAt(j))).length() / 2;
                if (j != msg.length() - 1) {
                    code.append("10");
                    nbBytes++;//letter separator
                }
            }
            if (i != listMsg.length - 1) {
                code.append("11");//word separator
                nbBytes++;
            }
        }
        // Every piece has even length, so reste is 0, 2, 4 or 6. A non-zero reste gets the "11"
        // end marker plus "00" pairs up to the next multiple of 8; at 0 no end marker is added.
        // Example "E": "00" + "11" + "0000" = "00110000", 2 units, sent as "0230".
        final int reste = code.toString().length() % 8;
        Log.i("lentgh", String.valueOf(code.length()));
        if (reste > 0) {
            code.append("11");// end of paragraph
            nbBytes++;
            // Adds (6 - reste) / 2 pairs: two for reste 2, one for 4, none for 6.
            for (int i = 2; i < 8 - reste; i = i + 2) {
                code.append("00");
            }
        }
        Log.i("code", code.toString());
        final LampActivity activity = (LampActivity) getActivity();
        final StringBuilder codeHexadecimal = new StringBuilder(convertBinaryToHexadecimal(code.toString(), nbBytes));
        PacketQueue.emptyQueue();
        activity.getVirtualDevice().sendEmergencyCode(codeHexadecimal.toString());
    }

    /**
     * Writes nbBytes with Integer.toHexString in lowercase, zero-padded to two digits (12 gives
     * "0c"). Then it maps each 4-bit slice to a hex digit. The input length must be a multiple of
     * 4, which the padding in dataForText provides. A count of 256 or more would give a
     * three-digit prefix.
     */
    private String convertBinaryToHexadecimal(final String code, final int nbBytes) {

        final String codeTrim = code.trim();
        final StringBuffer codeHexacode = new StringBuffer();
        final String lengthHexa = Integer.toHexString(nbBytes);
        codeHexacode.append((lengthHexa.length() < 2) ? "0" + lengthHexa : lengthHexa);
        for (int i = 0; i < codeTrim.length(); i = i + 4) {
            codeHexacode.append(dictionnaryHexadecimal.get(codeTrim.substring(i, i + 4)));
        }
        Log.i("codeHexa", codeHexacode.toString());
        return codeHexacode.toString();
    }
}
