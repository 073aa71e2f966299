/*
 * Edits the OTA settings and keeps three copies in step: the on-screen fields, the private
 * SharedPreferences file "PXI_BLE_CONFIG" and the PxiBleOTAhelper instance. onCreate reads the
 * saved values or defaults, shows them and pushes them into the helper, so the helper is
 * configured only once this screen has been created. Pressing the change button writes the current
 * field contents back to preferences, then pushes the same values into the helper. Numeric
 * settings are kept as text, checked before they are saved and parsed when handed to the helper.
 */
package com.example.jackhsueh.ble_ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.util.UUID;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener{

    private final String TAG = "SettingActivity";

    private EditText mETdeivceNameBLE;
    private EditText mETserviceUUID;
    private EditText mETreadwriteUUID;
    private EditText mETretransmtUUID;
    private EditText mETpayload;
    private Button mBtnChangeSetting;
    private EditText mETwriteDely;
    private EditText mETwritecheckDelay;
    private String mTargetBleDeviceName = "D6AA";
    private Switch mSwitchBtnFilterDev;
    private Switch mSwitchBtnVersionCheck;
    private Spinner mSpinner;

    @Override
    public void onClick(View v) {
        // The change button is the only view given this listener, in onCreate.
        if (v.getId() == R.id.BTN_CHANGE_SETTING) {
            // Text that does not parse as a number or expand to a UUID is not saved: it would
            // throw below and again on every later start.
            try {
                Integer.parseInt(mETpayload.getText().toString());
                Integer.parseInt(mETwriteDely.getText().toString());
                Integer.parseInt(mETwritecheckDelay.getText().toString());
                UUID.fromString(Util.getUUID(mETserviceUUID.getText().toString()));
                UUID.fromString(Util.getUUID(mETreadwriteUUID.getText().toString()));
                UUID.fromString(Util.getUUID(mETretransmtUUID.getText().toString()));
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, "Setting illegal！", Toast.LENGTH_SHORT).show();
                return;
            }
            // The file name and key strings must match those read in onCreate exactly. Otherwise
            // saved values are replaced by defaults on the next start.
            SharedPreferences sharedPreferences = getApplication().getSharedPreferences("PXI_BLE_CONFIG",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            //put the string you want
            sharedPreferencesEditor.putString("PXI_OTA_DEVICE_NAME", mETdeivceNameBLE.getText().toString());
            sharedPreferencesEditor.putString("PXI_OTA_SERVICE_UUID", mETserviceUUID.getText().toString());
            sharedPreferencesEditor.putString("PXI_OTA_READ_WRITE_UUID", mETreadwriteUUID.getText().toString());
            sharedPreferencesEditor.putString("PXI_OTA_RETRANSMIT_UUID", mETretransmtUUID.getText().toString());
            // Payload and delays are stored as text; Integer.parseInt is applied to them later.
            sharedPreferencesEditor.putString("PXI_OTA_PAYLOAD_SIZE", mETpayload.getText().toString());
            sharedPreferencesEditor.putBoolean("PXI_OTA_IS_ENABLE_FITLER", mSwitchBtnFilterDev.isChecked());
            sharedPreferencesEditor.putString("PXI_OTA_WRITE_DELAY", mETwriteDely.getText().toString());
            sharedPreferencesEditor.putString("PXI_OTA_WRITE_CHECK_DELAY", mETwritecheckDelay.getText().toString());
            // The spinner's item position is stored as the OTA target, not its text, so reordering
            // the spinner entries changes what a saved number means.
            sharedPreferencesEditor.putInt("PXI_OTA_TARGET", mSpinner.getSelectedItemPosition());
            sharedPreferencesEditor.putBoolean("PXI_OTA_IS_ENABLE_VERSION_CHECK", mSwitchBtnVersionCheck.isChecked());
            //apply and finish!!!
            sharedPreferencesEditor.commit();

            //tell the PxiBleOTAhelper to take the latest modifiers
            PxiBleOTAhelper.getInstance().setOtaDeviceName(mETdeivceNameBLE.getText().toString());
            PxiBleOTAhelper.getInstance().setOtaServiceUUID(mETserviceUUID.getText().toString());
            PxiBleOTAhelper.getInstance().setOtaReadWriteUUID(mETreadwriteUUID.getText().toString());
            PxiBleOTAhelper.getInstance().setOtaRetransmitUUID(mETretransmtUUID.getText().toString());
            PxiBleOTAhelper.getInstance().setPayloadSize(Integer.parseInt(mETpayload.getText().toString()));
            PxiBleOTAhelper.getInstance().setEnableFilterDev(mSwitchBtnFilterDev.isChecked());
            PxiBleOTAhelper.getInstance().setWriteDelay(Integer.parseInt(mETwriteDely.getText().toString()));
            PxiBleOTAhelper.getInstance().setWriteCheckDelay(Integer.parseInt(mETwritecheckDelay.getText().toString()));
            PxiBleOTAhelper.getInstance().setOtaTarget(mSpinner.getSelectedItemPosition());
            PxiBleOTAhelper.getInstance().setEnableVersionCheck(mSwitchBtnVersionCheck.isChecked());
            //watch which modifier that you took
            Log.d(TAG, "otaDeviceName:" + PxiBleOTAhelper.getInstance().getOtaDeviceName());
            // Building these log lines calls UUID.fromString on the typed ids, checked above.
            Log.d(TAG, "128bit otaServiceUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitServiceUUID());
            Log.d(TAG, "128bit otaReadWriteUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitReadWriteUUID());
            Log.d(TAG, "128bit otaRetransmitUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitRetransmitUUID());
            Log.d(TAG, "payloadSize:" + PxiBleOTAhelper.getInstance().getPayloadSize());
            Log.d(TAG, "filter name is en?:" + PxiBleOTAhelper.getInstance().isEnableFilterDev());
            Log.d(TAG, "write delay:" + PxiBleOTAhelper.getInstance().getWriteDelay());
            Log.d(TAG, "write check delay:" + PxiBleOTAhelper.getInstance().getWriteCheckDelay());
            Log.d(TAG, "otatarget=:" + PxiBleOTAhelper.getInstance().getOtaTarget());
            Log.d(TAG, "versioncheck=:" + PxiBleOTAhelper.getInstance().isEnableVersionCheck());

            // Reached only if every parse and UUID conversion above succeeded.
            Toast.makeText( this,"Done",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_setting);

        mETserviceUUID = findViewById(R.id.ET_UUID_SERVICE);
        mETreadwriteUUID = findViewById(R.id.ET_UUID_CHARACTERISTICE);
        mETretransmtUUID = findViewById(R.id.ET_UUID_CHARACTERISTICE2);
        mETdeivceNameBLE = findViewById(R.id.ET_BLE_DEVICE_NAME);
        mETpayload = findViewById(R.id.ET_PAYLOAD);
        mBtnChangeSetting = findViewById(R.id.BTN_CHANGE_SETTING);

        mSwitchBtnFilterDev = findViewById(R.id.SWITCH_FILTER_DEV);
        mSpinner = findViewById(R.id.spinner);

        mBtnChangeSetting.setOnClickListener(this);

        // Toggling the filter switch updates the helper at once without saving; the preference
        // changes only when the button is pressed. This listener is attached before setChecked
        // below, so restoring a saved value that differs from the switch's current state also
        // fires it.
        mSwitchBtnFilterDev.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PxiBleOTAhelper.getInstance().setEnableFilterDev(isChecked);
            }
        });


        mETwriteDely = findViewById(R.id.ET_WRITE_DELAY);
        mETwritecheckDelay = findViewById(R.id.ET_WRITE_CHECK_DELAY);
        mSwitchBtnVersionCheck = findViewById(R.id.SWITCH_VERSION_CHECK);

        //load the saved settings, with defaults
        SharedPreferences sharedPreferences = getApplication().getSharedPreferences("PXI_BLE_CONFIG", Context.MODE_PRIVATE);
        // Defaults apply when nothing has been saved: name "D6AA", service FF00, read/write FF01,
        // retransmit FF02, payload 20, both delays 10, target 0 and both switches off. With these,
        // the service UUID becomes 0000FF00-0000-1000-8000-00805f9b34fb.
        String device_name = sharedPreferences.getString("PXI_OTA_DEVICE_NAME", "D6AA");
        String service = sharedPreferences.getString("PXI_OTA_SERVICE_UUID", "FF00");
        String readwrite_uuid = sharedPreferences.getString("PXI_OTA_READ_WRITE_UUID", "FF01");
        String retransmit_uuid = sharedPreferences.getString("PXI_OTA_RETRANSMIT_UUID", "FF02");
        String payload_string = sharedPreferences.getString("PXI_OTA_PAYLOAD_SIZE", "20");
        String write_delay_string = sharedPreferences.getString("PXI_OTA_WRITE_DELAY", "10");
        String write_check_delay_string = sharedPreferences.getString("PXI_OTA_WRITE_CHECK_DELAY", "10");
        int otatarget = sharedPreferences.getInt("PXI_OTA_TARGET", 0);
        boolean isenfilterdev = sharedPreferences.getBoolean("PXI_OTA_IS_ENABLE_FITLER", false);
        boolean isenversioncheck = sharedPreferences.getBoolean("PXI_OTA_IS_ENABLE_VERSION_CHECK", false);

        mETdeivceNameBLE.setText(device_name);
        mETserviceUUID.setText(service);
        mETreadwriteUUID.setText(readwrite_uuid);
        mETretransmtUUID.setText(retransmit_uuid);
        mETpayload.setText(payload_string);
        mSwitchBtnFilterDev.setChecked(isenfilterdev);
        mETwriteDely.setText(write_delay_string);
        mETwritecheckDelay.setText(write_check_delay_string);
        mSpinner.setSelection(otatarget);
        mSwitchBtnVersionCheck.setChecked(isenversioncheck);

        //tell the PxiBleOTAhelper to take the latest modifiers
        PxiBleOTAhelper.getInstance().setOtaDeviceName(device_name);
        PxiBleOTAhelper.getInstance().setOtaServiceUUID(service);
        PxiBleOTAhelper.getInstance().setOtaReadWriteUUID(readwrite_uuid);
        PxiBleOTAhelper.getInstance().setOtaRetransmitUUID(retransmit_uuid);
        // Saved text is parsed again on every start; the change button saves only text that parses.
        PxiBleOTAhelper.getInstance().setPayloadSize(Integer.parseInt(payload_string));
        PxiBleOTAhelper.getInstance().setEnableFilterDev(isenfilterdev);
        PxiBleOTAhelper.getInstance().setWriteDelay(Integer.parseInt(write_delay_string));
        PxiBleOTAhelper.getInstance().setWriteCheckDelay(Integer.parseInt(write_check_delay_string));
        PxiBleOTAhelper.getInstance().setOtaTarget(otatarget);
        PxiBleOTAhelper.getInstance().setEnableVersionCheck(isenversioncheck);

        Log.d(TAG, "otaDeviceName:" + PxiBleOTAhelper.getInstance().getOtaDeviceName());
        Log.d(TAG, "128bit otaServiceUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitServiceUUID());
        Log.d(TAG, "128bit otaReadWriteUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitReadWriteUUID());
        Log.d(TAG, "128bit otaRetransmitUUID:" + PxiBleOTAhelper.getInstance().getOTA128bitRetransmitUUID());
        Log.d(TAG, "payloadSize:" + PxiBleOTAhelper.getInstance().getPayloadSize());
        Log.d(TAG, "filter name is en?:" + PxiBleOTAhelper.getInstance().isEnableFilterDev());
        Log.d(TAG, "write delay:" + PxiBleOTAhelper.getInstance().getWriteDelay());
        Log.d(TAG, "write check delay:" + PxiBleOTAhelper.getInstance().getWriteCheckDelay());
        Log.d(TAG, "ota target:" + PxiBleOTAhelper.getInstance().getOtaTarget());
        Log.d(TAG, "version check:" + PxiBleOTAhelper.getInstance().isEnableVersionCheck());

    }

    /**
     * These overrides only call super. Settings are read once in onCreate and are not refreshed
     * when the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
