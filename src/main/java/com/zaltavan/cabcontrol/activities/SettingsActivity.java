/*
 * Builds a settings screen that shows connection, network and device details passed in by the
 * launching activity. The user can edit these, and changes go back either by saving them to
 * preferences or by finishing with a result Intent. onCreate works in a fixed order: it loads
 * preferences, binds the views in setupViewItems, shows the app version and the recorded MAC,
 * firmware and country, and then builds the channel, country and six button-function spinners.
 * Choosing a country or a channel, or submitting an SSID, ends the activity with a result code.
 * The menu's edit action saves IP, port and debug mode, and it reconnects when the address or port
 * changed.
 */
package com.zaltavan.cabcontrol.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.zaltavan.cabcontrol.CabControlApplication;
import com.zaltavan.cabcontrol.R;
import com.zaltavan.cabcontrol.constants.Constants;
import com.zaltavan.cabcontrol.constants.FragmentConstants;
import com.zaltavan.cabcontrol.manager.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * Filled by setAppVersion with the package's versionName, formatted through the
     * R.string.version resource.
     */
    private TextView version;
    /**
     * The IP and port fields start with the values SettingsManager reads from preferences.
     * onOptionsItemSelected compares them against the stored values again before saving anything.
     */
    private EditText ipEditText;
    private EditText portEditText;
    /**
     * SSID and passphrase inputs are validated by onClickChangeSSID and returned to the caller in
     * the result Intent; this activity does not store them.
     */
    private EditText ssidText;
    private EditText passText;
    private CheckBox debugModeCheckBox;
    /**
     * The main preference file named by Constants.PREFERENCE_NAME. It must be assigned before
     * setupViewItems runs, because that method reads IP, port and debug mode through it.
     */
    private SharedPreferences preferences;

    /**
     * MAC, firmware and country fields only display the recorded* values copied in by setUpData.
     */
    private EditText macText;
    private EditText firmwareText;
    private EditText countryText;

    /**
     * Each of the six btnN spinners has its own CustomOnItemSelectedListener instance, so each
     * keeps its own skipFirst flag. The country spinner has its own listener instance as well.
     */
    private Spinner channelSpinner;
    private Spinner countrySpinner;
    private Spinner btn1Spinner;
    private Spinner btn2Spinner;
    private Spinner btn3Spinner;
    private Spinner btn4Spinner;
    private Spinner btn5Spinner;
    private Spinner btn6Spinner;

    private TextView changeButton;
    private TextView tmpTextView8;
    /**
     * Copied from the launching Intent's extras in onCreate before setUpData shows them. When an
     * extra is absent, getStringExtra returns null and these fields are replaced with null.
     */
    private String recordedMac = "";
    private String recordedVersion = "";
    private String recordedCountry = "";
    /**
     * Name of a separate preference file holding button assignments under the keys BTN1 to BTN6.
     * It is kept apart from the main settings file.
     */
    private String BtnPrefDefinition = "BUTTON_DEFS";

    /**
     * The order of the calls below matters. setupViewItems assigns the view fields that
     * setAppVersion and setUpData then write into, and the spinners are built last, after every
     * text field is filled.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if(CabControlApplication.getInstance().debugEnabled()) {Log.d("settingsactivity", "settingsactivity onCreate");}
        setTitle(R.string.settings);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Assigned before setupViewItems so that SettingsManager has a preference file to read the
        // stored IP, port and debug flag from.
        preferences = getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);

        recordedMac = getIntent().getStringExtra("recordedMac");
        recordedVersion = getIntent().getStringExtra("recordedVersion");
        recordedCountry = getIntent().getStringExtra("recordedCountry");
  
        // Binds the fields and loads the stored connection values; it must run before the two
        // calls below dereference version, macText, firmwareText and countryText.
        setupViewItems();
        setAppVersion();
        setUpData();

        // The caller passes the current network name under the "ssid" extra so the user edits from
        // it rather than from an empty field.
        String curSSID = getIntent().getStringExtra("ssid");

        if (ssidText != null)
            ssidText.setText(curSSID);
        else
            ssidText.setText("");

        // Channel spinner
        this.channelSpinner = (Spinner) findViewById(R.id.channelSpinner);
        // The eleven selectable channels. A channel number n sits at spinner index n - 1.
        String[] channelStringArray =
                { "1" , "2" ,"3" ,"4" ,"5" ,"6" ,"7" ,"8" ,"9" ,"10" ,"11" };
        List<String> channelList = new ArrayList<String>();

        for( String theVal : channelStringArray)
            channelList.add(theVal);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, channelList);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        this.channelSpinner.setAdapter(dataAdapter);

        // Defaults to channel 1 when the caller sends no "recordedChannel" extra. For example, 6
        // selects index 5, the "6" entry. A value outside 1..11, such as 0 or 13, skips
        // setSelection and leaves the spinner on its first entry, "1".
        int curChannelVal = getIntent().getIntExtra("recordedChannel", 1);
        if(curChannelVal > 0 && curChannelVal <= 11)
        channelSpinner.setSelection(curChannelVal-1);

        // Country names shown to the user; the spinner is not preselected from recordedCountry. It
        // opens on the blank first entry, and UNITED STATES appears right after it as well as in
        // its alphabetical place.
        this.countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        List<String> countryStringArray = new ArrayList<String>();
        countryStringArray.add("");
        countryStringArray.add("UNITED STATES");
        countryStringArray.add("AFGHANISTAN");
        countryStringArray.add("ALBANIA");
        countryStringArray.add("ALGERIA");
        countryStringArray.add("AMERICAN SAMOA");
        countryStringArray.add("ANDORRA");
        countryStringArray.add("ANGOLA");
        countryStringArray.add("ANGUILLA");
        countryStringArray.add("ANTARCTICA");
        countryStringArray.add("ANTIGUA AND BARBUDA");
        countryStringArray.add("ARGENTINA");
        countryStringArray.add("ARMENIA");
        countryStringArray.add("ARUBA");
        countryStringArray.add("AUSTRALIA");
        countryStringArray.add("AUSTRIA");
        countryStringArray.add("AZERBAIJAN");
        countryStringArray.add("BAHAMAS");
        countryStringArray.add("BAHRAIN");
        countryStringArray.add("BANGLADESH");
        countryStringArray.add("BARBADOS");
        countryStringArray.add("BELARUS");
        countryStringArray.add("BELGIUM");
        countryStringArray.add("BELIZE");
        countryStringArray.add("BENIN");
        countryStringArray.add("BERMUDA");
        countryStringArray.add("BHUTAN");
        countryStringArray.add("BOLIVIA");
        countryStringArray.add("BOSNIA");
        countryStringArray.add("BOTSWANA");
        countryStringArray.add("BOUVET ISLAND (Norway)");
        countryStringArray.add("BRAZIL");
        countryStringArray.add("BRITISH INDIAN OCEAN TERRITORY");
        countryStringArray.add("BRUNEI DARUSSALAM");
        countryStringArray.add("BULGARIA");
        countryStringArray.add("BURKINA FASO");
        countryStringArray.add("BURUNDI");
        countryStringArray.add("CAMBODIA");
        countryStringArray.add("CAMEROON");
        countryStringArray.add("CANADA");
        countryStringArray.add("CAPE VERDE");
        countryStringArray.add("CAYMAN ISLANDS");
        countryStringArray.add("CENTRAL AFRICAN REPUBLIC");
        countryStringArray.add("CHAD");
        countryStringArray.add("CHILE");
        countryStringArray.add("CHINA");
        countryStringArray.add("CHRISTMAS ISLAND");
        countryStringArray.add("COCOS (KEELING) ISLANDS (Austrailia)");
        countryStringArray.add("COLOMBIA");
        countryStringArray.add("COMOROS");
        countryStringArray.add("CONGO");
        countryStringArray.add("CONGO THE DRC");
        countryStringArray.add("COOK ISLANDS");
        countryStringArray.add("COSTA RICA");
        countryStringArray.add("COTE D'IVOIRE");
        countryStringArray.add("CROATIA");
        countryStringArray.add("CUBA");
        countryStringArray.add("CYPRUS");
        countryStringArray.add("CZECH REPUBLIC");
        countryStringArray.add("DENMARK");
        countryStringArray.add("DJIBOUTI");
        countryStringArray.add("DOMINICA");
        countryStringArray.add("DOMINICAN REPUBLIC");
        countryStringArray.add("EAST TIMOR");
        countryStringArray.add("ECUADOR");
        countryStringArray.add("EGYPT");
        countryStringArray.add("EL SALVADOR");
        countryStringArray.add("EQUATORIAL GUINEA");
        countryStringArray.add("ERITREA");
        countryStringArray.add("ESTONIA");
        countryStringArray.add("ETHIOPIA");
        countryStringArray.add("FALKLAND ISLANDS (MALVINAS)");
        countryStringArray.add("FAROE ISLANDS");
        countryStringArray.add("FIJI");
        countryStringArray.add("FINLAND");
        countryStringArray.add("FRANCE");
        countryStringArray.add("FRANCE METROPOLITAN");
        countryStringArray.add("FRENCH GUIANA");
        countryStringArray.add("FRENCH POLYNESIA");
        countryStringArray.add("FRENCH SOUTHERN TERRITORIES");
        countryStringArray.add("GABON");
        countryStringArray.add("GAMBIA");
        countryStringArray.add("GEORGIA");
        countryStringArray.add("GERMANY");
        countryStringArray.add("GHANA");
        countryStringArray.add("GIBRALTAR");
        countryStringArray.add("GREECE");
        countryStringArray.add("GREENLAND");
        countryStringArray.add("GRENADA");
        countryStringArray.add("GUADELOUPE");
        countryStringArray.add("GUAM");
        countryStringArray.add("GUATEMALA");
        countryStringArray.add("GUINEA");
        countryStringArray.add("GUINEA-BISSAU");
        countryStringArray.add("GUYANA");
        countryStringArray.add("HAITI");
        countryStringArray.add("HEARD AND MC DONALD ISLANDS");
        countryStringArray.add("HOLY SEE (VATICAN CITY STATE)");
        countryStringArray.add("HONDURAS");
        countryStringArray.add("HONG KONG");
        countryStringArray.add("HUNGARY");
        countryStringArray.add("ICELAND");
        countryStringArray.add("INDIA");
        countryStringArray.add("INDONESIA");
        countryStringArray.add("IRAN (ISLAMIC REPUBLIC OF)");
        countryStringArray.add("IRAQ");
        countryStringArray.add("IRELAND");
        countryStringArray.add("ISRAEL");
        countryStringArray.add("ITALY");
        countryStringArray.add("JAMAICA");
        countryStringArray.add("JAPAN");
        countryStringArray.add("JORDAN");
        countryStringArray.add("KAZAKHSTAN");
        countryStringArray.add("KENYA");
        countryStringArray.add("KIRIBATI");
        countryStringArray.add("KOREA (D.P.R.O.)");
        countryStringArray.add("KOREA (REPUBLIC OF)");
        countryStringArray.add("KUWAIT");
        countryStringArray.add("KYRGYZSTAN");
        countryStringArray.add("LAOS");
        countryStringArray.add("LATVIA");
        countryStringArray.add("LEBANON");
        countryStringArray.add("LESOTHO");
        countryStringArray.add("LIBERIA");
        countryStringArray.add("LIBYAN ARAB JAMAHIRIYA");
        countryStringArray.add("LIECHTENSTEIN");
        countryStringArray.add("LITHUANIA");
        countryStringArray.add("LUXEMBOURG");
        countryStringArray.add("MACAU");
        countryStringArray.add("MACEDONIA");
        countryStringArray.add("MADAGASCAR");
        countryStringArray.add("MALAWI");
        countryStringArray.add("MALAYSIA");
        countryStringArray.add("MALDIVES");
        countryStringArray.add("MALI");
        countryStringArray.add("MALTA");
        countryStringArray.add("MARSHALL ISLANDS");
        countryStringArray.add("MARTINIQUE");
        countryStringArray.add("MAURITANIA");
        countryStringArray.add("MAURITIUS");
        countryStringArray.add("MAYOTTE");
        countryStringArray.add("MEXICO");
        countryStringArray.add("MICRONESIA (FEDERATED STATES OF)");
        countryStringArray.add("MOLDOVA (REPUBLIC OF)");
        countryStringArray.add("MONACO");
        countryStringArray.add("MONGOLIA");
        countryStringArray.add("MONTENEGRO");
        countryStringArray.add("MONTSERRAT");
        countryStringArray.add("MOROCCO");
        countryStringArray.add("MOZAMBIQUE");
        countryStringArray.add("MYANMAR (Burma)");
        countryStringArray.add("NAMIBIA");
        countryStringArray.add("NAURU");
        countryStringArray.add("NEPAL");
        countryStringArray.add("NETHERLANDS");
        countryStringArray.add("NETHERLANDS (ANTILLES)");
        countryStringArray.add("NEW CALEDONIA");
        countryStringArray.add("NEW ZEALAND");
        countryStringArray.add("NICARAGUA");
        countryStringArray.add("NIGER");
        countryStringArray.add("NIGERIA");
        countryStringArray.add("NIUE");
        countryStringArray.add("NORFOLK ISLAND");
        countryStringArray.add("NORTHERN MARIANA ISLANDS");
        countryStringArray.add("NORWAY");
        countryStringArray.add("OMAN");
        countryStringArray.add("PAKISTAN");
        countryStringArray.add("PALAU");
        countryStringArray.add("PANAMA");
        countryStringArray.add("PAPUA NEW GUINEA");
        countryStringArray.add("PARAGUAY");
        countryStringArray.add("PERU");
        countryStringArray.add("PHILIPPINES");
        countryStringArray.add("PITCAIRN");
        countryStringArray.add("POLAND");
        countryStringArray.add("PORTUGAL");
        countryStringArray.add("PUERTO RICO");
        countryStringArray.add("QATAR");
        countryStringArray.add("REUNION");
        countryStringArray.add("ROMANIA");
        countryStringArray.add("RUSSIAN FEDERATION");
        countryStringArray.add("RWANDA");
        countryStringArray.add("SAINT KITTS AND NEVIS");
        countryStringArray.add("SAINT LUCIA");
        countryStringArray.add("SAINT VINCENT AND THE GRENADINES");
        countryStringArray.add("SAMOA");
        countryStringArray.add("SAN MARINO");
        countryStringArray.add("SAO TOME AND PRINCIPE");
        countryStringArray.add("SAUDI ARABIA");
        countryStringArray.add("SENEGAL");
        countryStringArray.add("SERBIA");
        countryStringArray.add("SEYCHELLES");
        countryStringArray.add("SIERRA LEONE");
        countryStringArray.add("SINGAPORE");
        countryStringArray.add("SLOVAKIA (Slovak Republic)");
        countryStringArray.add("SLOVENIA");
        countryStringArray.add("SOLOMON ISLANDS");
        countryStringArray.add("SOMALIA");
        countryStringArray.add("SOUTH AFRICA");
        countryStringArray.add("SOUTH SUDAN");
        countryStringArray.add("SOUTH GEORGIA AND SOUTH S.S.");
        countryStringArray.add("SPAIN");
        countryStringArray.add("SRI LANKA");
        countryStringArray.add("ST. HELENA");
        countryStringArray.add("ST. PIERRE AND MIQUELON");
        countryStringArray.add("SUDAN");
        countryStringArray.add("SURINAME");
        countryStringArray.add("SVALBARD AND JAN MAYEN ISLANDS");
        countryStringArray.add("SWAZILAND");
        countryStringArray.add("SWEDEN");
        countryStringArray.add("SWITZERLAND");
        countryStringArray.add("SYRIAN ARAB REPUBLIC");
        countryStringArray.add("TAIWAN PROVINCE OF CHINA");
        countryStringArray.add("TAJIKISTAN");
        countryStringArray.add("TANZANIA (UNITED REPUBLIC OF)");
        countryStringArray.add("THAILAND");
        countryStringArray.add("TOGO");
        countryStringArray.add("TOKELAU");
        countryStringArray.add("TONGA");
        countryStringArray.add("TRINIDAD AND TOBAGO");
        countryStringArray.add("TUNISIA");
        countryStringArray.add("TURKEY");
        countryStringArray.add("TURKMENISTAN");
        countryStringArray.add("TURKS AND CAICOS ISLANDS");
        countryStringArray.add("TUVALU");
        countryStringArray.add("UGANDA");
        countryStringArray.add("UKRAINE");
        countryStringArray.add("UNITED ARAB EMIRATES");
        countryStringArray.add("UNITED KINGDOM");
        countryStringArray.add("UNITED STATES");
        countryStringArray.add("U.S. MINOR ISLANDS");
        countryStringArray.add("URUGUAY");
        countryStringArray.add("UZBEKISTAN");
        countryStringArray.add("VANUATU");
        countryStringArray.add("VENEZUELA");
        countryStringArray.add("VIETNAM");
        countryStringArray.add("VIRGIN ISLANDS (BRITISH)");
        countryStringArray.add("VIRGIN ISLANDS (U.S.)");
        countryStringArray.add("WALLIS AND FUTUNA ISLANDS");
        countryStringArray.add("WESTERN SAHARA");
        countryStringArray.add("YEMEN");
        countryStringArray.add("ZAMBIA");
        countryStringArray.add("ZIMBABWE");

        // Creating adapter for spinner
        ArrayAdapter<String> countrydataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countryStringArray);

        // Drop down layout style - list view with radio button
        countrydataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        countrySpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        // The listener is attached first. Its skipFirst flag absorbs the selection the spinner
        // reports once it is first laid out, so opening the screen does not call onChangeCountry
        // and finish at once.
        countrySpinner.setAdapter(countrydataAdapter);

        // Functions that can be assigned to the six buttons
        List<String> btnstringArray = new ArrayList<String>();

        // The nine assignable functions. The names must match the substrings tested in
        // resetBtnImage, and their list order sets the index that setcurSpinnerVal selects. One
        // adapter is shared by all six button spinners, so they always offer the same choices.
        btnstringArray.add("ZERO");
        btnstringArray.add("NET/GROSS");
        btnstringArray.add("TARE");
        btnstringArray.add("HOLD");
        btnstringArray.add("PRINT");
        btnstringArray.add("ADVANCE");
        btnstringArray.add("SELECT");
        btnstringArray.add("FUNCTION");
        btnstringArray.add("SCALE");

        // Creating adapter for spinner
        ArrayAdapter<String> BtndataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, btnstringArray);

        // Drop down layout style - list view with radio button
        BtndataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        btn1Spinner = (Spinner) findViewById(R.id.btn1spinner);
        // The listener is set before the adapter. The first onItemSelected, fired for the initial
        // selection, is skipped, so restoring the saved function below does not write it back or
        // redraw any button.
        btn1Spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        btn1Spinner.setAdapter(BtndataAdapter);

        // attaching data adapter to spinner
        btn2Spinner = (Spinner) findViewById(R.id.btn2spinner);
        btn2Spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        btn2Spinner.setAdapter(BtndataAdapter);

        // attaching data adapter to spinner
        btn3Spinner = (Spinner) findViewById(R.id.btn3spinner);
         btn3Spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        btn3Spinner.setAdapter(BtndataAdapter);

        // attaching data adapter to spinner
        btn4Spinner = (Spinner) findViewById(R.id.btn4spinner);
        btn4Spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        btn4Spinner.setAdapter(BtndataAdapter);

        // attaching data adapter to spinner
        btn5Spinner = (Spinner) findViewById(R.id.btn5spinner);
        btn5Spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        btn5Spinner.setAdapter(BtndataAdapter);

        // attaching data adapter to spinner
        btn6Spinner = (Spinner) findViewById(R.id.btn6spinner);
        btn6Spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        btn6Spinner.setAdapter(BtndataAdapter);

        // Reads the button assignments from the BUTTON_DEFS file, the same file the onChangeBtn
        // methods write to.
        SharedPreferences prefs = getSharedPreferences(BtnPrefDefinition, MODE_PRIVATE);
        String restoredText = prefs.getString("BTN1", "");
        // Each button has a default assignment. On a first run, BTN1 to BTN6 are seeded with ZERO,
        // NET/GROSS, TARE, HOLD, PRINT and ADVANCE. After that, each key keeps whatever the user
        // last chose.
        String btn1DefaultVal = findcurSpinnerVal("BTN1", "ZERO", restoredText, prefs);

        String btn2DefaultVal = findcurSpinnerVal("BTN2", "NET/GROSS", prefs.getString("BTN2", ""), prefs);
        String btn3DefaultVal = findcurSpinnerVal("BTN3", "TARE", prefs.getString("BTN3", ""), prefs);
        String btn4DefaultVal = findcurSpinnerVal("BTN4", "HOLD", prefs.getString("BTN4", ""), prefs);
        String btn5DefaultVal = findcurSpinnerVal("BTN5", "PRINT", prefs.getString("BTN5", ""), prefs);
        String btn6DefaultVal = findcurSpinnerVal("BTN6", "ADVANCE", prefs.getString("BTN6", ""), prefs);

        // Moves each spinner to its stored function. Because these calls come before the spinners
        // are laid out, the listeners see only one initial selection, which skipFirst ignores.
        setcurSpinnerVal(btn1Spinner, btn1DefaultVal);
        setcurSpinnerVal(btn2Spinner, btn2DefaultVal);
        setcurSpinnerVal(btn3Spinner, btn3DefaultVal);
        setcurSpinnerVal(btn4Spinner, btn4DefaultVal);
        setcurSpinnerVal(btn5Spinner, btn5DefaultVal);
        setcurSpinnerVal(btn6Spinner, btn6DefaultVal);
}

    // Returns the stored value, or stores and returns the default when nothing is stored yet
    private  String findcurSpinnerVal(String btnId, String defaultText, String restoredText, SharedPreferences prefs){
        // For example, with btnId "BTN2" and nothing stored, the default "NET/GROSS" is written
        // under BTN2 and returned. On the next onCreate, getString returns "NET/GROSS" and no
        // write happens.
        String theVal = defaultText;
        if(restoredText != null && !restoredText.isEmpty())
            theVal = restoredText;
        else{
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(btnId, defaultText);
            // commit writes synchronously, so the seeded default is on disk before the spinners
            // are set from it.
            editor.commit();

        }
        return theVal;
    }

    /**
     * Finds curval in the spinner's items, ignoring case, and selects it. For example, "tare"
     * matches "TARE" at index 2.
     */
    private void setcurSpinnerVal(Spinner curSpin, String curval){
        // Stays 0 when nothing matches. A stored value that is not one of the nine function names
        // therefore shows the first entry, "ZERO", while the stored text itself is left unchanged.
        int defaultIndex = 0;

        for(int p = 0; p < curSpin.getCount(); p++){
            if (curSpin.getItemAtPosition(p).toString().equalsIgnoreCase(curval)){
                defaultIndex = p;
                break;
            }
        }
        curSpin.setSelection(defaultIndex);
    }



    private void setData() {

    }




    /**
     * Fills the read-only device fields from the Intent extras gathered in onCreate; the view
     * fields must already be bound by setupViewItems.
     */
    private void setUpData(){

        macText.setText(recordedMac);
        firmwareText.setText(recordedVersion);
        countryText.setText(recordedCountry);

    }

    /**
     * Binds every text field and the debug checkbox to the layout, fills IP, port and debug state
     * from preferences, and wires the keyboard's send action. Send moves focus from SSID to
     * passphrase and from IP to port, and on the passphrase field it triggers the
     * change_ssid_button click.
     */
    private void setupViewItems() {
        version = (TextView) findViewById(R.id.version);
        ipEditText = (EditText) findViewById(R.id.change_ip_edittext);
        portEditText = (EditText) findViewById(R.id.change_port_edittext);
        ssidText = (EditText) findViewById(R.id.change_ssid_edittext);
        passText = (EditText) findViewById(R.id.change_passphrase_edittext);
        debugModeCheckBox = (CheckBox) findViewById(R.id.debug_mode_checkbox);
        macText = (EditText) findViewById(R.id.mac);
        firmwareText = (EditText) findViewById(R.id.firmware);
        countryText = (EditText) findViewById(R.id.country_edittext);

        ipEditText.setText(SettingsManager.getInstance().getIp(preferences));
        // The stored port is a number, so it is concatenated to "" to turn it into text for the
        // field.
        portEditText.setText("" + SettingsManager.getInstance().getPort(preferences));
        debugModeCheckBox.setChecked(SettingsManager.getInstance().isDebugMode(preferences));

        ssidText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Returning true tells the framework the send action was handled; any other action id
        // returns false so default editor handling continues.
        ssidText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isEnterKeyEventCode = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    passText.requestFocus();
                    isEnterKeyEventCode = true;
                }

                return (isEnterKeyEventCode);
            }
        });
        passText.setInputType(InputType.TYPE_CLASS_TEXT);
        passText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isEnterKeyEventCode = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Sending from the passphrase field clicks the change_ssid_button, which runs
                    // whatever click handling that button has, the same as tapping it.
                    Button cur = (Button) findViewById(R.id.change_ssid_button);
                    cur.performClick();
                    isEnterKeyEventCode = true;
                }

                return (isEnterKeyEventCode);
            }
        });
        ipEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        ipEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isEnterKeyEventCode = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    portEditText.requestFocus();
                    isEnterKeyEventCode = true;
                }

                return (isEnterKeyEventCode);
            }
        });

        portEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The port field consumes the send action without moving focus. The port is saved only
        // through the menu's edit action.
        portEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isEnterKeyEventCode = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    isEnterKeyEventCode = true;
                }

                return (isEnterKeyEventCode);
            }
        });
    }

    /**
     * Looks up this app's own package to show its versionName. A lookup exception is caught and
     * only printed.
     */
    private void setAppVersion() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        version.setText(getString(R.string.version, packageInfo.versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            if (!SettingsManager.getInstance().getIp(preferences).equals(ipEditText.getText().toString()) && Patterns.IP_ADDRESS.matcher(ipEditText.getText()).matches()) {
                SettingsManager.getInstance().setIp(ipEditText.getText().toString(), preferences);
                CabControlApplication.getInstance().getCC().setIPAddress(ipEditText.getText().toString());
                CabControlApplication.getInstance().getCC().disconnect();
                CabControlApplication.getInstance().getCC().connect();
            }
            // The port must be non-empty and all digits; isEmpty is checked first because
            // isNumeric returns true for "". A value like "8080" that differs from the stored port
            // is saved, applied to the connection, and the connection is restarted.
            if (!portEditText.getText().toString().isEmpty() && isNumeric(portEditText.getText().toString()) && SettingsManager.getInstance().getPort(preferences) != Integer.parseInt(portEditText.getText().toString())) {
                SettingsManager.getInstance().setPort(Integer.parseInt(portEditText.getText().toString()), preferences);
                CabControlApplication.getInstance().getCC().setPortNumber(Integer.parseInt(portEditText.getText().toString()));
                CabControlApplication.getInstance().getCC().disconnect();
                CabControlApplication.getInstance().getCC().connect();
            }
            // The debug flag is saved each time edit is chosen, whether or not it changed.
            SettingsManager.getInstance().setDebugMode(debugModeCheckBox.isChecked(), preferences);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Returns the chosen country name to the caller under the "country" extra with result code
     * SETTINGS_COMMAND_UPDATE_COUNTRY, and closes the screen.
     */
    public void onChangeCountry(String theCountry){
        final Intent priorIntent = new Intent();
        priorIntent.putExtra("country", theCountry);
        setResult(FragmentConstants.SETTINGS_COMMAND_UPDATE_COUNTRY, priorIntent);
        finish();
    }

    /**
     * The parameter is not read. The value saved is the btn1 spinner's current selection, which is
     * the item at the position the listener reported.
     */
    public void onChangeBtn1(String theBtn1Func){
        Spinner mySpinner=(Spinner) findViewById(R.id.btn1spinner);
        String theval = mySpinner.getSelectedItem().toString();

        SharedPreferences mPrefs = getSharedPreferences(BtnPrefDefinition, MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // Written under BTN1 in BUTTON_DEFS, the key onCreate reads through findcurSpinnerVal the
        // next time the screen opens.
        editor.putString("BTN1", theval);
        editor.commit();
        // If ibZero is not in this activity's layout, findViewById returns null. The exception
        // this causes in setImageResource is then caught inside resetBtnImage.
        ImageButton curBtn = (ImageButton)findViewById(R.id.ibZero);
        resetBtnImage(curBtn, theval);
    }
    /**
     * Picks a drawable by testing funcName with contains, in order. The specific SCALEA to SCALED
     * names are tested before the bare "SCALE", because "SCALE" is a substring of all four. For
     * example, "SCALE" from the spinner list reaches the last branch and gets ds_cc_scalea. Any
     * exception is swallowed, and a name matching none of the tests leaves the image as it was.
     */
    private void resetBtnImage(ImageButton curBtn, String funcName){
       try {
           if (funcName.contains("ZERO"))
               curBtn.setImageResource(R.drawable.ds_cc_zero);
           else if (funcName.contains("NET/GROSS"))
               curBtn.setImageResource(R.drawable.ds_cc_netgross);
           else if (funcName.contains("TARE"))
               curBtn.setImageResource(R.drawable.ds_cc_tare);
           else if (funcName.contains("HOLD"))
               curBtn.setImageResource(R.drawable.ds_cc_hold);
           else if (funcName.contains("PRINT"))
               curBtn.setImageResource(R.drawable.ds_cc_print);
           else if (funcName.contains("ADVANCE"))
               curBtn.setImageResource(R.drawable.ds_cc_advance);
           else if (funcName.contains("SELECT"))
               curBtn.setImageResource(R.drawable.ds_cc_select);
           else if (funcName.contains("FUNCTION"))
               curBtn.setImageResource(R.drawable.ds_cc_function);
           else if (funcName.contains("SCALEA"))
               curBtn.setImageResource(R.drawable.ds_cc_scalea);
           else if (funcName.contains("SCALEB"))
               curBtn.setImageResource(R.drawable.ds_cc_scaleb);
           else if (funcName.contains("SCALEC"))
               curBtn.setImageResource(R.drawable.ds_cc_scalec);
           else if (funcName.contains("SCALED"))
               curBtn.setImageResource(R.drawable.ds_cc_scaled);
           else if (funcName.contains("SCALE"))
               curBtn.setImageResource(R.drawable.ds_cc_scalea);
       }catch(Exception ex){
       }
    }

    /**
     * Same flow as onChangeBtn1 for the second button. It saves the btn2 spinner's selection under
     * BTN2 and redraws ibNetGross.
     */
    public void onChangeBtn2(String theBtn2Func){
        Spinner mySpinner=(Spinner) findViewById(R.id.btn2spinner);
        String theval = mySpinner.getSelectedItem().toString();

        SharedPreferences mPrefs = getSharedPreferences(BtnPrefDefinition, MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("BTN2", theval);
        editor.commit();
        ImageButton curBtn = (ImageButton)findViewById(R.id.ibNetGross);
        resetBtnImage(curBtn, theval);
    }

    /**
     * Saves the btn3 spinner's selection under BTN3 and redraws ibTare.
     */
    public void onChangeBtn3(String theBtn3Func){
        Spinner mySpinner=(Spinner) findViewById(R.id.btn3spinner);
        String theval = mySpinner.getSelectedItem().toString();

        SharedPreferences mPrefs = getSharedPreferences(BtnPrefDefinition, MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("BTN3", theval);
        editor.commit();
        ImageButton curBtn = (ImageButton)findViewById(R.id.ibTare);
        resetBtnImage(curBtn, theval);
    }

    /**
     * Saves the btn4 spinner's selection under BTN4. The image it redraws is ibPause.
     */
    public void onChangeBtn4(String theBtn4Func){
        Spinner mySpinner=(Spinner) findViewById(R.id.btn4spinner);
        String theval = mySpinner.getSelectedItem().toString();

        SharedPreferences mPrefs = getSharedPreferences(BtnPrefDefinition, MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("BTN4", theval);
        editor.commit();
        ImageButton curBtn = (ImageButton)findViewById(R.id.ibPause);
        resetBtnImage(curBtn, theval);
    }

    /**
     * Saves the btn5 spinner's selection under BTN5 and redraws ibPrint.
     */
    public void onChangeBtn5(String theBtn5Func){
        Spinner mySpinner=(Spinner) findViewById(R.id.btn5spinner);
        String theval = mySpinner.getSelectedItem().toString();

        SharedPreferences mPrefs = getSharedPreferences(BtnPrefDefinition, MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("BTN5", theval);
        editor.commit();
        ImageButton curBtn = (ImageButton)findViewById(R.id.ibPrint);
        resetBtnImage(curBtn, theval);
    }

    /**
     * Saves the btn6 spinner's selection under BTN6. The image it redraws is ibEnter.
     */
    public void onChangeBtn6(String theBtn6Func){
        Spinner mySpinner=(Spinner) findViewById(R.id.btn6spinner);
        String theval = mySpinner.getSelectedItem().toString();

        SharedPreferences mPrefs = getSharedPreferences(BtnPrefDefinition, MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("BTN6", theval);
        editor.commit();
        ImageButton curBtn = (ImageButton)findViewById(R.id.ibEnter);
        resetBtnImage(curBtn, theval);
    }

    /**
     * Sends the channel back as a string from "1" to "11" under the "channel" extra with
     * SETTINGS_COMMAND_UPDATECHANNEL, and finishes.
     */
    public void onChangeChannel(String theChannel){
        final Intent priorIntent = new Intent();
        priorIntent.putExtra("channel", theChannel);
        setResult(FragmentConstants.SETTINGS_COMMAND_UPDATECHANNEL, priorIntent);
        finish();
    }

    /**
     * Click handler for the view that confirms the channel; it takes the spinner's current text.
     * Changing the channel spinner alone sends nothing.
     */
    public void onClickChangeChannel(View v) {
        String channelValue = (String) this.channelSpinner.getSelectedItem();
        onChangeChannel(channelValue);
    }

    /**
     * Checks the fields in order, shows a toast for the first failure and returns. The SSID must
     * have 1 to 32 characters. The passphrase may be empty, but otherwise it must have 8 to 63
     * characters. For example, a 7-character passphrase fails the third check, while a
     * 32-character SSID passes.
     */
    public void onClickChangeSSID(View v) {
        String ssid = ssidText.getText().toString();
        String passPhrase = passText.getText().toString();
        if (ssid == null || ssid.length() == 0) {
            Toast.makeText(
                    this,
                    "SSID field must be set",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (ssid != null && ssid.length() > 32) {
            Toast.makeText(
                    this,
                    "SSID must be less than 32 characters",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (passPhrase != null && passPhrase.length() > 0 && passPhrase.length() < 8) {
            Toast.makeText(
                    this,
                    "Passphrase must be at least 8 characters",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (ssid != null && passPhrase.length() > 63) {
            Toast.makeText(
                    this,
                    "Passphrase must be less than 63 characters",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(
                this,
                "Updating SSID",
                Toast.LENGTH_LONG).show();
        // On success, SSID and passphrase go back under "ssid" and "password" with result code
        // 100, unlike the other results, which use FragmentConstants codes.
        final Intent priorIntent = new Intent();
        priorIntent.putExtra("ssid", ssid);
        priorIntent.putExtra("password", passPhrase);
        setResult(100, priorIntent);
        finish();
    }

    /**
     * After ignoring the first reported selection, it treats every later selection as a country
     * choice and passes the item's text to onChangeCountry.
     */
    public class btnOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private boolean skipFirst = true;

        public btnOnItemSelectedListener() {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Ignore the selection made while the spinner is being set up
            if (skipFirst) {
                skipFirst = false;
                return;
            }
            Spinner sp = (Spinner) parent;
            onChangeCountry((String) sp.getItemAtPosition(pos));
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }


    /**
     * setResult must come before super.onBackPressed, which finishes the activity; a result set
     * after finishing would not reach the caller. The Intent carries no extras, only the
     * SETTINGS_COMMAND_UPDATE_DATA code.
     */
    @Override
    public void onBackPressed() {
        if(CabControlApplication.getInstance().debugEnabled()) {Log.d("onbackpressed", "onbackpressed settingsactivity");}
        Intent priorIntent = new Intent();
        setResult(FragmentConstants.SETTINGS_COMMAND_UPDATE_DATA, priorIntent);
        super.onBackPressed();
    }

    /**
     * Puts the application's communication into standby while this screen is not in the
     * foreground; onResume cancels it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(CabControlApplication.getInstance().debugEnabled()) {Log.d("settingsactivity", "settingsactivity onPause");}
        CabControlApplication.getInstance().setComStandBy();

    }

    @Override
    public void onStop() {
        super.onStop();
        if(CabControlApplication.getInstance().debugEnabled()) {Log.d("settingsactivity", "settingsactivity onStop");}
    }
    /**
     * setFontScale runs on each resume, so a font size changed in system settings while the app
     * was in the background is reset again.
     */
    @Override
    public void onResume(){
        super.onResume();
        setFontScale();
        if(CabControlApplication.getInstance().debugEnabled()) {Log.d("settingsactivity", "settingsactivity onResume");}
        CabControlApplication.getInstance().cancelComStandBy();

    }

   // Forces the default font scale regardless of the system setting
   private void setFontScale(){
        // If the system font scale is 1.3 on a display with density 2.0, the scale is set to 1 and
        // scaledDensity to 1 × 2.0 = 2.0. Sp sizes then render the same as dp, so the layout keeps
        // its designed text size.
        if(CabControlApplication.getInstance().debugEnabled()) {Log.d("setfontscale", "setfontscale settingsactivity");}
        Configuration configuration = getResources().getConfiguration();
        if (configuration.fontScale != 1) {
            if(CabControlApplication.getInstance().debugEnabled()) {Log.d("setfontscale", "setfontscale settingsactivity changed");}
            configuration.fontScale = 1;
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
   }

    /**
     * It returns true only if every character is a digit by Character.isDigit. A sign or space
     * such as "-1" or " 80" gives false, and an empty string gives true because the loop never
     * runs.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * Each spinner gets its own instance, and each skips its first selection, the one reported on
     * setup. Later selections are dispatched by comparing the spinner's view id with the country
     * and btn1 to btn6 spinners. Country choices finish the activity, and button choices are saved
     * and shown at once.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private boolean skipFirst = true;
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
            // Ignore the selection made while the spinner is being set up
            if (skipFirst) {
                skipFirst = false;
                return;
            }
            Spinner spinner = (Spinner) parent;
            Spinner s1 = (Spinner) findViewById(R.id.countrySpinner);
            Spinner s2 = (Spinner) findViewById(R.id.btn1spinner);
            Spinner s3 = (Spinner) findViewById(R.id.btn2spinner);
            Spinner s4 = (Spinner) findViewById(R.id.btn3spinner);
            Spinner s5 = (Spinner) findViewById(R.id.btn4spinner);
            Spinner s6 = (Spinner) findViewById(R.id.btn5spinner);
            Spinner s7 = (Spinner) findViewById(R.id.btn6spinner);

            if(s1.getId() == spinner.getId()) {
                onChangeCountry((String) spinner.getItemAtPosition(pos));
            }else if(s2.getId() == spinner.getId()) {
                onChangeBtn1((String) spinner.getItemAtPosition(pos));
            }else if(s3.getId() == spinner.getId()) {
                onChangeBtn2((String) spinner.getItemAtPosition(pos));
            }else if(s4.getId() == spinner.getId()) {
                onChangeBtn3((String) spinner.getItemAtPosition(pos));
            }else if(s5.getId() == spinner.getId()) {
                onChangeBtn4((String) spinner.getItemAtPosition(pos));
            }else if(s6.getId() == spinner.getId()) {
                onChangeBtn5((String) spinner.getItemAtPosition(pos));
            }else if(s7.getId() == spinner.getId()) {
             onChangeBtn6((String) spinner.getItemAtPosition(pos));
            }
        }

        public void onNothingSelected(AdapterView<?> arg0){}
    }
}
