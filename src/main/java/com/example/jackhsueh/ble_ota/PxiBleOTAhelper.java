/*
 * Holds the OTA settings and firmware image in one eagerly created, process-wide instance that
 * SettingActivity fills and other code reads through getInstance. Short UUID strings are stored as
 * typed and expanded to 128-bit UUIDs only when a getter is called. getSourceFileCRC must run
 * after setSourceFile and before GetChecksumTable or CheckCRC, because it builds the table those
 * two read.
 */
package com.example.jackhsueh.ble_ota;

import android.util.Log;

import java.util.UUID;

class PxiBleOTAhelper {
    private final String TAG = "PxiBleOTAhelper";
    private static final PxiBleOTAhelper ourInstance = new PxiBleOTAhelper();

    //private init
    private PxiBleOTAhelper() {
    }
    //ota source file
    private byte[] sourceFile;

    //ota variables
    private int payloadSize;
    private String otaDeviceName;
    private String otaFileVersion;
    private String otaServiceUUID;
    private String otaReadWriteUUID;
    private String otaRetransmitUUID;
    private boolean isEnableFilterDev;
    private int writeDelay;
    private int writeCheckDelay;
    private int otaTarget;
    private boolean isEnableVersion;

    /**
     * Stays null until getSourceFileCRC runs, so GetChecksumTable before that throws
     * NullPointerException.
     */
    private int checksum_table[];
    public void setWriteDelay(int delay){
        writeDelay = delay;
    }
    public int getWriteDelay(){
        return writeDelay;
    }

    public boolean isEnableFilterDev() {
        return isEnableFilterDev;
    }
    public void setEnableFilterDev(boolean enableFilterDev) {
        isEnableFilterDev = enableFilterDev;
    }

    public void setOtaDeviceName(String otaDeviceName) {
        this.otaDeviceName = otaDeviceName;
    }
    public String getOtaDeviceName() {
        return otaDeviceName;
    }

    public void setWriteCheckDelay(int writeCheckDelay) {
        this.writeCheckDelay = writeCheckDelay;
    }
    public int getWriteCheckDelay() {
        return writeCheckDelay;
    }


    public void setOtaServiceUUID(String otaServiceUUID) {
        this.otaServiceUUID = otaServiceUUID;
    }

    public void setOtaTarget(int target){ this.otaTarget = target; }
    public int getOtaTarget(){ return this.otaTarget; }

    public boolean isEnableVersionCheck(){ return  this.isEnableVersion; }
    public void setEnableVersionCheck(boolean enableVersion){ this.isEnableVersion = enableVersion; }

    public void setOtaFileVersion(String version) { this.otaFileVersion = version; }
    /**
     * A null version becomes "A.N.D", and anything over 10 characters is cut to its first 10; the
     * result is stored back in the field.
     */
    public String getOtaFileVersion() {
        if(otaFileVersion ==null){
            otaFileVersion = "A.N.D";
        }else if( otaFileVersion.length() > 10 ){
            otaFileVersion = otaFileVersion.substring(0, 10);
        }
        return this.otaFileVersion;
    }

    public void setOtaReadWriteUUID(String otaReadWriteUUID) {
        this.otaReadWriteUUID = otaReadWriteUUID;
    }

    public void setOtaRetransmitUUID(String otaRetransmitUUID) {
        this.otaRetransmitUUID = otaRetransmitUUID;
    }

    public void setPayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * UUID.fromString throws IllegalArgumentException when the expanded string is not a valid
     * UUID, for example when the stored id is not hex.
     */
    public UUID getOTA128bitReadWriteUUID() {
        return UUID.fromString(Util.getUUID(otaReadWriteUUID));
    }

    public UUID getOTA128bitRetransmitUUID() {
        return UUID.fromString(Util.getUUID(otaRetransmitUUID));
    }

    public UUID getOTA128bitServiceUUID() {
        return UUID.fromString(Util.getUUID(otaServiceUUID));
    }

    public void setSourceFile(byte[] sourceFile) {
        this.sourceFile = sourceFile;
    }

    public byte[] getSourceFile() {
        return sourceFile;
    }

    /**
     * Throws NullPointerException if setSourceFile has not been called.
     */
    public int getSourceFileSize() {
        return sourceFile.length;
    }


    /**
     * Adds each byte as an unsigned value (0..255) to a running total kept to 16 bits. It stores
     * that total at the end of each 4096-byte block and at the last byte. The total is never
     * reset, so each entry covers the file from its start. For a 5000-byte file, entry 0 is taken
     * at index 4095, and entry 1 is taken at index 4999 and equals the return value. An empty file
     * gives an empty table and returns 0.
     */
    public int getSourceFileCRC() {
        int b_cnt = 0;
        int checksum = 0;
        int checksum_tcnt = 0;
        b_cnt = (sourceFile.length/4096);
        // Rounds up, so a partial last block still gets an entry: 4096 bytes give 1 block and 4097
        // give 2.
        b_cnt = ( (sourceFile.length%4096) !=0?b_cnt+1:b_cnt);
        checksum_table = new int[b_cnt];
        //caculate CRC, one table entry per 4096-byte block
        for(int i = 0; i < sourceFile.length ; i++){
            checksum+=Util.getUint8(sourceFile[i]);
            checksum&=0xffff;
            if( ((i+1)%4096 == 0) || (i == sourceFile.length - 1)){
                checksum_table[checksum_tcnt++] = checksum;
            }
        }
        Log.d(TAG, "CheckSum ==>" + checksum);
        return checksum;
    }


    public int GetChecksumTable(int block_number){
        return (checksum_table[block_number]&0xffff);
    }

    /**
     * Returns true only when this block's masked table entry equals IPCConstant.crc. An index past
     * the table throws ArrayIndexOutOfBoundsException.
     */
    public boolean CheckCRC(short block_number){

        //check PXI CRC
        int pcrc = GetChecksumTable(block_number);
        if(pcrc != IPCConstant.crc)
            return false;
        else
            return true;
    }

    static PxiBleOTAhelper getInstance() {
        return ourInstance;
    }



}
