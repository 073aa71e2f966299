/*
 * Drives a Bluetooth LE firmware update screen. The user picks a ".o" image from external storage,
 * and the name must carry an "OTA_" version. The file is read, eight of its 16-byte rows are
 * reordered, it is zero-padded to a multiple of 128 bytes, and it is handed with its version to
 * the shared OTA helper singleton. A scan toggle starts both an LE scan, whose results
 * BleScanResultHandler puts into the device list adapter, and classic discovery, whose
 * ACTION_FOUND broadcasts mReceiver adds to the same list; a button can instead fill that list
 * with bonded devices. Tapping a listed device opens a GATT connection with a fresh
 * BleStateHandler, which reports back through mUIhandler messages that update status views, the
 * scan toggle and the list, or ask for a reconnect. Each onResume copies stored settings into the
 * helper.
 */
package com.example.jackhsueh.ble_ota;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE;

/**
 * Acts as the click listener for the file, clear, exit, settings and bonded-device buttons, which
 * onClick tells apart by view id, and as the change listener for the scan toggle.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "MainActivity";
    /**
     * Request code used when asking the system to turn Bluetooth on, both from onCreate and from
     * the scan toggle when no LE scanner exists.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Code that onRequestPermissionsResult matches to find the location answer; results under any
     * other code go to the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private Button mBtnFileSelect, mBtnClear, mBtnExit, mBtnGetBondDev;
    private ToggleButton mBtnScan;
    private TextView mTVstatus, mTVupdateStatus, mTextViewfileInfo, mTVtiemrCounter;
    private ListView mBleDeviceListView;

    /**
     * Holds the connection opened by the most recent list tap; a non-null value is what makes that
     * tap get reported to mUIhandler.
     */
    BluetoothGatt mBluetoothGatt;
    private HandlerThread mOTAHandlerThread;
    private ArrayAdapter<String> mAdapter;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    private String[] output_file_name = new String[]{"File 1", "File 2"};
    private HashSet<BluetoothDevice> bluetoothDeviceSet = new HashSet<BluetoothDevice>();

    private ArrayList<BluetoothDevice> mBleDeviceList;
    private BleDevListViewAdapter mBleDevListviewAdapter;
    /**
     * Absolute path set by the file picker and read by readSoureFileBin, so a pick must happen
     * before any read.
     */
    private String mCurrentFilePath;
    /**
     * LE scan callback passed to both startScan and stopScan; the same instance must reach both
     * calls so the stop matches the scan that was started.
     */
    private BleScanResultHandler mBleScanResultHandler;
    private BleStateHandler mBleStateHandler;
    /**
     * Sequence value given to each new BleStateHandler and post-incremented on every scan start,
     * list tap and reconnect, so successive handlers get 0, 1, 2 and so on.
     */
    private long count;

    public MainActivity() {
    }

    @TargetApi(23)
    private void fuckMarshMallow() {
        // Asks for fine location at runtime. addPermission puts it in permissionList only if it is
        // not yet granted, and the answer comes back in onRequestPermissionsResult under code 124,
        // where a denial closes the activity.
        List<String> permissionNeeds = new ArrayList<String>();
        final List<String> permissionList = new ArrayList<String>();
        if (!addPermission(permissionList, ACCESS_FINE_LOCATION))
            permissionNeeds.add("Show Location");
        // Whenever the permission is missing, one request below runs. A rationale result does not
        // change whether a request is made.
        if (permissionList.size() > 0) {
            if (permissionNeeds.size() > 0) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            }
            requestPermissions(permissionList.toArray(new String[permissionList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Shows a dialog whose OK button runs okListener and whose Cancel button only dismisses it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Adds the permission to permissionsList whenever it is not granted. Returns false only when
     * it is missing and the system says no rationale should be shown; a granted permission leaves
     * the list as it was and returns true.
     */
    @TargetApi(23)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // requestPermissions returns at once, so the picker below opens while the storage prompt
        // may still be on screen. The picker lists only files ending in .o.
        if (v.getId() == R.id.BTN_FILE_OPEN) {
            ActivityCompat.requestPermissions(this,
                    new String[]
                            {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                    REQUEST_EXTERNAL_STORAGE);
            DialogProperties properties = new DialogProperties();
            properties.selection_mode = DialogConfigs.SINGLE_MODE;
            properties.selection_type = DialogConfigs.FILE_SELECT;
            // Root, error fallback and starting folder are all set to the public external storage
            // directory.
            properties.root = new File(Environment.getExternalStoragePublicDirectory("").getAbsolutePath());
            properties.error_dir = new File(Environment.getExternalStoragePublicDirectory("").getAbsolutePath());
            properties.offset = new File(Environment.getExternalStoragePublicDirectory("").getAbsolutePath());
            properties.extensions = new String[]{"o"};// only list OTA ".o" files
            FilePickerDialog dialog = new FilePickerDialog(MainActivity.this, properties);
            dialog.setTitle("Select a File");
            dialog.setDialogSelectionListener(new DialogSelectionListener() {
                @Override
                public void onSelectedFilePaths(String[] files) {
                    // Only the first path is used, since SINGLE_MODE allows one pick.
                    mCurrentFilePath = files[0];
                    File selected_bin_file = new File(mCurrentFilePath);
                    Date lastModDate = new Date(selected_bin_file.lastModified());
                    int otaVersionHeadIndex = -1;
                    int otaVersionTailIndex = -1;
                    String otaFileName = mCurrentFilePath.substring(files[0].lastIndexOf("/") + 1);
                    // Clears the version left by an earlier pick before parsing, so a name
                    // rejected below leaves the helper without a version.
                    PxiBleOTAhelper.getInstance().setOtaFileVersion(null);
                    otaVersionHeadIndex = otaFileName.lastIndexOf("OTA_");
                    otaVersionTailIndex = otaFileName.lastIndexOf(".o");

                    // Both searches take the last match. For example, with A_OTA_2.o the head is 2
                    // and the tail is 7; 7 > 4 passes, and the version is substring(6, 7), giving
                    // "2". A name without "OTA_" gets -1 and is rejected.
                    if(otaVersionHeadIndex != -1 && otaVersionTailIndex != -1 && otaVersionTailIndex > (otaVersionHeadIndex+2) )
                    {
                        //parse the version part of a file name such as D6NN_E1_D8_C99_B1_36_OTA_1_0_0.o
                        String deviceOtaVersion=otaFileName.substring(otaVersionHeadIndex+4, otaVersionTailIndex);
                        Log.d(TAG, "File name "+deviceOtaVersion );
                        PxiBleOTAhelper.getInstance().setOtaFileVersion(deviceOtaVersion); // set version
                    }else
                    {
                        // Returns before the scan buttons are enabled and before the file is read,
                        // so setSourceFile is not called for this pick.
                        Toast.makeText(MainActivity.this,"OTA file illegal！", Toast.LENGTH_SHORT).show();
                        return; // skip the rest
                    }

                    // Shows the chosen name and the file's last-modified time in the info view.
                    StringBuffer sb = new StringBuffer();
                    sb.append("File Name:"+otaFileName).append("\r\n");
                    sb.append("File Update Date:"+lastModDate.toString()).append("\r\n");
                    Log.d(TAG, "File last modified @ : "
                            + lastModDate.toString());
                    mTextViewfileInfo.setText("");
                    mTextViewfileInfo.setText(sb.toString());
                    mBtnScan.setEnabled(true);
                    mBtnGetBondDev.setEnabled(true);
                    // The image is loaded and its CRC is computed only after a name has been
                    // accepted. The scan buttons are enabled just before this, and disabled again
                    // when the file can't be read as an image.
                    byte[] sourceFile = readSoureFileBin();
                    if (sourceFile == null) {
                        Toast.makeText(MainActivity.this,"OTA file illegal！", Toast.LENGTH_SHORT).show();
                        mBtnScan.setEnabled(false);
                        mBtnGetBondDev.setEnabled(false);
                        return;
                    }
                    PxiBleOTAhelper.getInstance().setSourceFile(sourceFile);
                    PxiBleOTAhelper.getInstance().getSourceFileCRC();
                }
            });
            dialog.show();
        }
        // Ends the whole process at once rather than finishing the activity, so the normal
        // lifecycle callbacks are not run.
        if (v.getId() == R.id.BTN_EXIT) {
            Log.d(TAG, "BTN_EXIT");
            System.exit(0);
        }
        // Empties mAdapter, mBleDeviceList and the list view's data source; only the last one
        // backs the visible list, because mBleDeviceListView uses mBleDevListviewAdapter.
        if (v.getId() == R.id.BTN_CLEAR) {
            mAdapter.clear();
            mBleDeviceList.clear();
            mAdapter.notifyDataSetChanged();
            mBleDevListviewAdapter.getDataSource().clear();
            mBleDevListviewAdapter.notifyDataSetChanged();
        }
        // Opens the settings screen; values saved there reach the helper in onResume when this
        // activity returns.
        if (v.getId() == R.id.BTN_OTA_SETTING) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        }
        // Replaces the list contents with the bonded devices of the default adapter. When
        // Bluetooth is off, getBondedDevices gives an empty set and the list ends up empty.
        if (v.getId() == R.id.BTN_GET_BOND_DEV) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            mBleDevListviewAdapter.getDataSource().clear();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    mBleDevListviewAdapter.getDataSource().add(device);
                }
            }
            mBleDevListviewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        // isChecked is true when the scan toggle is on
        if (isChecked) {
            // With Bluetooth off there is no LE scanner: ask again to enable it, as onCreate does,
            // and leave the toggle off.
            if (mBluetoothAdapter.getBluetoothLeScanner() == null) {
                startActivityForResult(new Intent(ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                btn.setChecked(false);
                return;
            }
            Log.d(TAG, "c" + count);
            // Each scan start builds a BleStateHandler with the next count and wires it to
            // mUIhandler. LE results go to mBleScanResultHandler and classic results arrive in
            // mReceiver as ACTION_FOUND; both fill the same list.
            mBleStateHandler = new BleStateHandler(count++);
            mBleStateHandler.setUIhadler(mUIhandler);
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mBleScanResultHandler);
            mBluetoothAdapter.startDiscovery();
            // The toggle label reads SCAN while searching and IDLE after stopping.
            mBtnScan.setText("SCAN");
            displayStatusOnUI("Acme BLE OTA Discovering...");
        } else {
            // Stops both searches started above; cancelDiscovery has no effect when no discovery
            // is running.
            mBluetoothAdapter.cancelDiscovery();
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) // none once Bluetooth is off
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mBleScanResultHandler);
            mBtnScan.setText("IDLE");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mBtnFileSelect = findViewById(R.id.BTN_FILE_OPEN);
        mBtnClear = findViewById(R.id.BTN_CLEAR);
        mBtnExit = findViewById(R.id.BTN_EXIT);
        mTVstatus = findViewById(R.id.Status_textView);
        // Appends the app version to the status text taken from the layout.
        String deviceInfo = mTVstatus.getText() + " (V1.50)";
        mTVstatus.setText(deviceInfo);
        mTVupdateStatus = findViewById(R.id.Update_textView);
        mTextViewfileInfo = findViewById(R.id.TV_BIN_FILE_INFO);
        mBtnScan = findViewById(R.id.BTN_SCAN);
        mBtnGetBondDev = findViewById(R.id.BTN_GET_BOND_DEV);
        mBtnFileSelect.setOnClickListener(this);
        mBtnClear.setOnClickListener(this);
        mBtnGetBondDev.setOnClickListener(this);
        // Activity always on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Called on the UI thread here, so runOnUiThread inside EnableButton runs the change at
        // once.
        EnableButton(mBtnExit, true);
        //BluetoothInit
        if (!checkBlueToothInitState()) {
            // Without a manager or an adapter, the activity closes and returns before any
            // listener, receiver or list is set up. For all later code, this means
            // mBluetoothAdapter is non-null.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If Bluetooth is off, the system prompt is shown, but setup carries on without waiting
        // for the user's answer.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            startActivityForResult(new Intent(ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        //enable the toggle button of scan
        mBtnScan.setOnCheckedChangeListener(this);
        Button btnOtaSet = findViewById(R.id.BTN_OTA_SETTING);
        btnOtaSet.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= 23) {
            // Android 6.0+: request runtime permissions
            fuckMarshMallow();
        }

        // Created before the list adapter exists; the adapter is attached at the end of onCreate.
        mBleScanResultHandler = new BleScanResultHandler();

        mTVtiemrCounter = findViewById(R.id.TV_TIME_COUNTER_INFO);

        // One receiver object is registered three times with one action each, so it sees found,
        // started and finished discovery broadcasts.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(mReceiver, filter2);

        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter3);

        // This adapter is not attached to any view; only the clear button touches it.
        mAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1);
        // Backs the visible device list. LE scan results, discovery broadcasts and the
        // bonded-device button all write into its data source.
        mBleDevListviewAdapter = new BleDevListViewAdapter(getBaseContext());
        mBleDeviceListView = findViewById(R.id.LIST_VIEW_BLE_DEV);
        mBleDeviceListView.setAdapter(mBleDevListviewAdapter);
        mBleDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Connect to the clicked device and start OTA, unless a retransmit is pending
                if((IPCConstant.ota_retransmit == false)) {
                    // Clears the exit flag before connecting, so a loop stopped by an earlier
                    // pause can run again.
                    IPCConstant.ota_exit_loop = false;
                    BleStateHandler stateHandler = new BleStateHandler(count++);
                    stateHandler.setContext(getApplicationContext());
                    stateHandler.setUIhadler(mUIhandler);
                    // position indexes the adapter's data source, so that list must match what the
                    // view shows. autoConnect false makes this a direct LE connection attempt.
                    mBluetoothGatt = mBleDevListviewAdapter.getDataSource().get(position).connectGatt(getApplicationContext(), false, stateHandler, BluetoothDevice.TRANSPORT_LE);
                    if (mBluetoothGatt != null) {
                        // The tap is reported only when connectGatt returned a handle; the toast
                        // below shows either way.
                        mUIhandler.sendEmptyMessage(IPCConstant.UI_CMD_DEVICE_BEING_CLICKED);
                    }
                    Toast.makeText(MainActivity.this, "OTA start", Toast.LENGTH_SHORT).show();
                }else
                {
                    // While a retransmit is flagged, a tap shows this pause dialog, sets
                    // ota_exit_loop and clears the flag, so the next tap opens a new connection.
                    AlertDialog.Builder dialog_pause = new AlertDialog.Builder(MainActivity.this);
                    dialog_pause.setMessage("OTA flow Pause");
                    dialog_pause.setTitle("OTA");
                    dialog_pause.setPositiveButton("OK", null);
                    dialog_pause.setCancelable(true);
                    dialog_pause.create().show();
                    IPCConstant.ota_exit_loop = true;
                    IPCConstant.ota_retransmit = false;
                }
            }
        });

        // Initialize the list
        mBleDeviceList = new ArrayList<>();
        // Done last, so scan results have a list to fill before the user can start a scan.
        mBleScanResultHandler.setBleDevListViewAdapter(mBleDevListviewAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the keyboard fields only to log them; nothing else changes on a configuration
        // change.
        Configuration config = getResources().getConfiguration();

        Log.d(TAG, "onConfigurationChanged configuration.keyboard =="
                + config.keyboard + " configuration.keyboardHidden ==" + config.keyboardHidden);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // Reads the settings on every resume, so edits made in SettingActivity reach the helper
        // before the next device tap. The defaults apply until a value has been saved.
        SharedPreferences prefs = this.getApplication().getSharedPreferences("PXI_BLE_CONFIG", Context.MODE_PRIVATE);
        String devName = prefs.getString("PXI_OTA_DEVICE_NAME", "D6AA");
        String serviceUUID = prefs.getString("PXI_OTA_SERVICE_UUID", "FF00");
        String readWriteUUID = prefs.getString("PXI_OTA_READ_WRITE_UUID", "FF01");
        String retransmitUUID = prefs.getString("PXI_OTA_RETRANSMIT_UUID", "FF02");
        String payloadSize = prefs.getString("PXI_OTA_PAYLOAD_SIZE", "20");
        boolean isEnableFilter = prefs.getBoolean("PXI_OTA_IS_ENABLE_FITLER",false);
        String writeDelay = prefs.getString("PXI_OTA_WRITE_DELAY", "10");
        int target= prefs.getInt("PXI_OTA_TARGET", 0);
        boolean isVersionCheck = prefs.getBoolean("PXI_OTA_IS_ENABLE_VERSION_CHECK",false);
        PxiBleOTAhelper.getInstance().setOtaDeviceName(devName);
        PxiBleOTAhelper.getInstance().setOtaServiceUUID(serviceUUID);
        PxiBleOTAhelper.getInstance().setOtaReadWriteUUID(readWriteUUID);
        PxiBleOTAhelper.getInstance().setOtaRetransmitUUID(retransmitUUID);
        // Payload size and write delay are stored as text, and parseInt throws unless that text is
        // a decimal integer, for example the defaults "20" and "10".
        PxiBleOTAhelper.getInstance().setPayloadSize(Integer.parseInt(payloadSize));
        PxiBleOTAhelper.getInstance().setEnableFilterDev(isEnableFilter);
        PxiBleOTAhelper.getInstance().setWriteDelay(Integer.parseInt(writeDelay));
        PxiBleOTAhelper.getInstance().setOtaTarget(target);
        PxiBleOTAhelper.getInstance().setEnableVersionCheck(isVersionCheck);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Kills the app process right after destruction, so no object or singleton state carries
        // over into a new launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);//high priority
    }

    /**
     * Formats bytes for logging as uppercase hex, 16 per row. Each row starts with "\n\r0x000"
     * plus its start index in at least two hex digits, so i = 16 gives 0x00010: and i = 256 gives
     * 0x000100:. Each byte prints as two digits and a comma, e.g. -1 as FF. An empty array gives
     * an empty string.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (int i = 0; i < a.length; i++) {
            if (i % 16 == 0)//16 bytes for one line
            {
                sb.append("\n\r" + "0x000" + String.format("%02x", i).toUpperCase() + ": ");
            }
            sb.append(String.format("%02x", a[i]).toUpperCase() + ",");
        }
        return sb.toString();
    }

    /**
     * Keeps the manager across calls and stores its adapter in mBluetoothAdapter, which the scan
     * toggle and the reconnect message rely on. Returns false when either one is missing.
     */
    private boolean checkBlueToothInitState() {
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Reads the whole file at mCurrentFilePath, then reorders rows and pads it. Returns null when
     * the read throws or the file has fewer than 160 bytes, and the picker treats null as a
     * rejected file.
     */
    byte[] readSoureFileBin() {
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            File targetFile = new File(mCurrentFilePath);
            inputStream = new FileInputStream(targetFile);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int rc;
            while (true) {
                // read returns -1 only at end of file, which ends the loop; each other result
                // appends that many bytes.
                rc = inputStream.read(buffer, 0, 1024);
                if (rc < 0) {
                    break;
                } else {
                    baos.write(buffer, 0, rc);
                }
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] dataByteBuf = baos.toByteArray();
        Log.i(TAG, "orignal len:" + dataByteBuf.length);
        if (dataByteBuf.length < 160) { // too short for the row swap below
            return null;
        }

        // swap each pair of adjacent 16-byte rows in bytes 32..159 (row n holds bytes 16n..16n+15)
        byte[] row3 = Arrays.copyOfRange(dataByteBuf, 48, 64);
        byte[] row2 = Arrays.copyOfRange(dataByteBuf, 32, 48);
        byte[] row5 = Arrays.copyOfRange(dataByteBuf, 80, 96);
        byte[] row4 = Arrays.copyOfRange(dataByteBuf, 64, 80);
        byte[] row7 = Arrays.copyOfRange(dataByteBuf, 112, 128);
        byte[] row6 = Arrays.copyOfRange(dataByteBuf, 96, 112);
        byte[] row9 = Arrays.copyOfRange(dataByteBuf, 144, 160);
        byte[] row8 = Arrays.copyOfRange(dataByteBuf, 128, 144);

        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 32] = row3[jj];
        }
        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 48] = row2[jj];
        }
        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 64] = row5[jj];
        }
        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 80] = row4[jj];
        }
        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 96] = row7[jj];
        }
        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 112] = row6[jj];
        }
        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 128] = row9[jj];
        }
        for (int jj = 0; jj < 16; jj++) {
            dataByteBuf[jj + 144] = row8[jj];
        }

        Log.i(TAG, "Bin Hex Data:" + byteArrayToHex(dataByteBuf));

        // pad the length up to a multiple of 128 bytes
        int patched_length;
        // For example, 300 bytes give 300 % 128 = 44, so 84 bytes are added to reach 384; 256
        // bytes stay 256.
        if (dataByteBuf.length % 128 != 0) {
            patched_length = dataByteBuf.length + (128 - (dataByteBuf.length % 128));
        } else {
            patched_length = dataByteBuf.length;
        }
        Log.i(TAG, "patched_length:" + patched_length);

        // A new Java array starts zeroed, so the bytes past the file's end are zeros.
        byte[] dataByteBufSource = new byte[patched_length];
        for (int i = 0; i < dataByteBuf.length; i++) {
            dataByteBufSource[i] = dataByteBuf[i];
        }
        Log.i(TAG, "Binary data size : " + dataByteBufSource.length);
        return dataByteBufSource;
    }

    /**
     * Lets BLE callbacks on other threads set the main status line; on the UI thread, the Runnable
     * runs at once.
     */
    void displayStatusOnUI(final String msg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTVstatus.setText(msg);
            }
        });
    }

    /**
     * Same pattern as displayStatusOnUI, but for the second status line, which mUIhandler uses for
     * error text.
     */
    void ShowStatus_2(final String msg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTVupdateStatus.setText(msg);
            }
        });
    }

    /**
     * IsEnable is unboxed when the Runnable runs, so a null would throw on the UI thread.
     */
    void EnableButton(final Button bt, final Boolean IsEnable)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bt.setEnabled(IsEnable);
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // The map starts with fine location marked as granted. A result that does not list
                // it, such as empty arrays from a cancelled request, therefore keeps the activity
                // open; only an explicit denial finishes it.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for ACCESS_FINE_LOCATION
                if (perms.get(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Permission Denied
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    @SuppressLint("HandlerLeak")
    private Handler mUIhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case IPCConstant.UI_CMD_UPDATE_OTA_STEP: // show init status
                    displayStatusOnUI((String) msg.obj);
                    break;
                case IPCConstant.UI_CMD_UPDATE_ERROR_MSG: // show update status
                    ShowStatus_2((String) msg.obj);
                    break;
                // setChecked fires onCheckedChanged when the state changes, so these two messages
                // really start or stop scanning, not just the label.
                case IPCConstant.UI_CMD_SCAN_BTN_CHECK: // scan toggle on
                    mBtnScan.setChecked(true);
                    break;
                case IPCConstant.UI_CMD_SCAN_BTN_UNCHECK: // scan toggle off
                    mBtnScan.setChecked(false);
                    break;

                case IPCConstant.UI_CMD_UPDATE_TIMER_COUNTE: // show counter
                    mTVtiemrCounter.setText((String)msg.obj);
                    break;
                case IPCConstant.UI_CMD_RECONNECT: // connect to the device at IPCConstant.address
                    // This reconnects to the address stored in IPCConstant.address, using a new
                    // state handler with the next count value. getRemoteDevice throws if that
                    // address is not a valid Bluetooth address.
                    BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(IPCConstant.address);
                    BleStateHandler stateHandler = new BleStateHandler(count++);
                    stateHandler.setContext(getApplicationContext());
                    stateHandler.setUIhadler(mUIhandler);
                    // The connection returned here is not stored in mBluetoothGatt, unlike one
                    // opened by a list tap.
                    bluetoothDevice.connectGatt(getApplicationContext(),false,stateHandler,BluetoothDevice.TRANSPORT_LE);
                    break;
                // Makes the device list visible. UI_CMD_DEVICE_BEING_CLICKED, sent on a list tap,
                // falls to default here and changes nothing.
                case IPCConstant.UI_CMD_DEVICE_CLICK_RESPONSED: // show device list
                    mBleDeviceListView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    // BroadcastReceiver for classic discovery events

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each registered action; only ACTION_FOUND changes state,
            // and the started and finished actions are only logged.
            String action = intent.getAction();

            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                Log.d(TAG, "开始扫描...");
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Devices without a name are skipped. Each named device is appended to the list's
                // data source, and the list is redrawn.
                if(device != null) {
                    // Add named devices to the list view
                    String deviceName = device.getName();
                    if(deviceName != null) {
                        Log.d(TAG, "discover:" + device.getName());
                        mBleDevListviewAdapter.getDataSource().add(device);
                        mBleDevListviewAdapter.notifyDataSetChanged();
                    }
                }
            }
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                Log.d(TAG, "扫描结束.");
            }
        }
    };
}
