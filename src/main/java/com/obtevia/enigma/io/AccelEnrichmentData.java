/*
 * Holds an acceleration-pump settings set and converts it to and from a byte-addressed device
 * memory image, with each setting held as one signed 16-bit word. Addresses below
 * getPropertyAddress map to three single-word flags and three tables, exchanged as four upper-case
 * hex digits per word. Addresses from 512 up are raw header bytes in a DeviceDataProperty. The
 * prepare methods fill that header from the metadata, and the after methods decode it back, so
 * header strings are set before the after calls. targetMap picks one of two EEPROM base addresses.
 */
package com.obtevia.enigma.io;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.entity.PumpQuantityData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccelEnrichmentData extends AbstractInOutData implements DeviceIOData {

    private final String LOG_TAG = "AccelEnrichmentData";

    /**
     * Byte addresses of the single-word settings and their slots in datas. ADDRESS_ENRICH 6 maps
     * to slot 2, not 6/2, and address 4 has no mapping, so it reads as -1.
     */
    private final static int ADDRESS_SWITCH = 0;
    private final static int IDX_SWITCH = ADDRESS_SWITCH/2;
    private final static int ADDRESS_TIME = 2;
    private final static int IDX_TIME = ADDRESS_TIME/2;
    private final static int ADDRESS_ENRICH = 6;
    private final static int IDX_ENRICH = 2;

    /**
     * Table regions start at 32, 64 and 256. Each entry is one word, so entry i sits at base + 2i.
     */
    private final static int ADDRESS_INJECTION_TIME = 32;
    private final static int ADDRESS_REDUCE = 4;
    private final static int ADDRESS_RATIO = 64;
    private final static int ADDRESS_ACCELENRICH = 256;

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private static final int DEFAULT_TIME = 100;

    /**
     * Ten entries at addresses 32 to 50. Addresses 52 to 62 lie inside the region but past the
     * table, and read as 0.
     */
    private PumpQuantityData[] quantityDatas = new PumpQuantityData[]{
            new PumpQuantityData(10),   // 1000rpmの燃料噴射量補正
            new PumpQuantityData(20),   // 2000rpmの燃料噴射量補正
            new PumpQuantityData(30),   // 3000rpmの燃料噴射量補正
            new PumpQuantityData(40),   // 4000rpmの燃料噴射量補正
            new PumpQuantityData(50),   // 5000rpmの燃料噴射量補正
            new PumpQuantityData(60),   // 6000rpmの燃料噴射量補正
            new PumpQuantityData(70),   // 7000rpmの燃料噴射量補正
            new PumpQuantityData(80),   // 8000rpmの燃料噴射量補正
            new PumpQuantityData(90),   // 9000rpmの燃料噴射量補正
            new PumpQuantityData(100)   // 10000rpmの燃料噴射量補正
    };

    /**
     * Ten entries at addresses 64 to 82. The rest of the region up to 255 reads as 0.
     */
    private PumpPercentData[] percentDatas = new PumpPercentData[]{
            new PumpPercentData(1000),  // 1000rpmのemax 0-11% 間であること
            new PumpPercentData(2000),  // 2000rpmのemax 0-11% 間であること
            new PumpPercentData(3000),
            new PumpPercentData(4000),
            new PumpPercentData(5000),
            new PumpPercentData(6000),
            new PumpPercentData(7000),
            new PumpPercentData(8000),
            new PumpPercentData(9000),
            new PumpPercentData(10000)
    };

    /**
     * Twenty-one entries at addresses 256 to 296, held at half the device value, so a stored 100
     * is sent as 200.
     */
    private PumpQuantityData[] enrichmentDatas = new PumpQuantityData[]{
            // 2倍してタイマーに設定するので 0-100限定
            new PumpQuantityData(0), // 2倍して タイマーの初期値になる 2x0=0 から 2倍すると20ms
            new PumpQuantityData(5),
            new PumpQuantityData(10),
            new PumpQuantityData(15),
            new PumpQuantityData(20),
            new PumpQuantityData(25),
            new PumpQuantityData(30),
            new PumpQuantityData(35),
            new PumpQuantityData(40),
            new PumpQuantityData(45),
            new PumpQuantityData(50),
            new PumpQuantityData(55),
            new PumpQuantityData(60),
            new PumpQuantityData(65),
            new PumpQuantityData(70),
            new PumpQuantityData(75),
            new PumpQuantityData(80),
            new PumpQuantityData(85),
            new PumpQuantityData(90),
            new PumpQuantityData(95),
            new PumpQuantityData(100)  // 2倍して タイマーの最大値になる 2x100=200 から 2倍すると200ms
    };

    /**
     * getPumpTimeEntries returns this static array itself, so it is shared by every instance.
     */
    private static int[] pumpTimes = new int[]{100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    private DeviceDataProperty dataProperties = new DeviceDataProperty();

    private int targetMap = 0;

    /**
     * Slots indexed by the IDX_ constants. Null means never set and reads as a default through
     * getInfo.
     */
    private Integer[] datas = new Integer[16];

    public AccelEnrichmentData() {
    }

    public static int[] getPumpTimeEntries() {
        return pumpTimes;
    }

    /**
     * 入射時間編集
     */
    public PumpQuantityData[] getQuantities() {
        // Logs the first four entries, so the table must keep at least four.
        Logger.v("PumpData", "getQuantities = " + quantityDatas[0]+","+quantityDatas[1]
                +","+quantityDatas[2] +","+quantityDatas[3]
                +"..");
        return quantityDatas;
    }
    /**
     * 燃料噴射量補正
     */
    public PumpPercentData[] getPercentDatas() {
        return percentDatas;
    }
    /**
     * 加速時補正時間編集
     */
    public PumpQuantityData[] getEnrichments() {
        return enrichmentDatas;
    }
    // 入射時間編集
    public void setQuantity(int index, int data) {
        quantityDatas[index].quantity = data;
    }
    public int getQuantity(int index) { return quantityDatas[index].quantity; }
    public int getQuantityDataCount() {
        return quantityDatas.length;
    }
    // 加速ポンプ量
    public void setPercent(int index, int data) {
        percentDatas[index].percent = data;
    }
    public int getPercent(int index) {
        return percentDatas[index].percent;
    }
    public int getPercentDataCount() {
        return percentDatas.length;
    }
    // 加速時補正時間編集
    public void setEnrichment(int index, int data) {
        enrichmentDatas[index].quantity = data;
    }
    public int getEnrichment(int index) {
        return enrichmentDatas[index].quantity;
    }
    public int getEnrichmentDataCount() {
        return enrichmentDatas.length;
    }

    public int getInfo(int index) {
        // Unset slots read as 0, except the time slot, which reads as DEFAULT_TIME 100. An index
        // of 16 or more throws ArrayIndexOutOfBoundsException.
        switch (index) {
            case IDX_SWITCH: return datas[index] == null ? 0 : datas[index];
            case IDX_TIME: return datas[index] == null ? DEFAULT_TIME : datas[index];
            case IDX_ENRICH: return datas[index] == null ? 0 : datas[index];
            default: return datas[index] == null ? 0 : datas[index];
        }
    }

    public void setInfo(int index, int data) {
        datas[index] = data;
    }

    public void setSwitchOn(boolean val) {
        datas[IDX_SWITCH] = val ? 1 : 0;
    }
    public boolean isSwitchOn() {
        if (datas[IDX_SWITCH] == null) return false;
        // Only a stored 1 counts as on; null or any other value is off.
        return datas[IDX_SWITCH] == 1;
    }
    public void setEnrichOn(boolean val) {
        datas[IDX_ENRICH] = val ? 1 : 0;
    }
    public boolean isEnrichOn() {
        if (datas[IDX_ENRICH] == null) return false;
        return datas[IDX_ENRICH] == 1;
    }
    public void setTime(int time) {
        setInfo(IDX_TIME, time);
    }
    public int getTime() {
        int time = getInfo(IDX_TIME);
        // A stored time below the first pump time is replaced by the default entry, so a stored 50
        // gives pumpTimes[4] = 500. An unset slot gives DEFAULT_TIME 100, which passes through
        // unchanged.
        if (time < pumpTimes[0]) {
            time = pumpTimes[getDefaultPumpTimeIndex()];
        }
        return time;
    }

    // バイナリ操作 -------------------------------------------------------------

    private Integer getValueWithIndex(int index) {
        // Maps a byte address to the word sent to the device. Addresses inside a table region but
        // past its entries give 0. Addresses matching nothing, such as 4 or 8, and enrichment
        // addresses past the table give -1, which encodes as FFFF.
        if (index == ADDRESS_SWITCH) return getInfo(IDX_SWITCH);
        if (index == ADDRESS_TIME) return getInfo(IDX_TIME);
        if (index == ADDRESS_ENRICH) return getInfo(IDX_ENRICH);
        if (index >= ADDRESS_INJECTION_TIME && index < ADDRESS_RATIO) {
            int idx = (index-ADDRESS_INJECTION_TIME)/2;
            if (idx >= 0 && idx < getQuantityDataCount()) return getQuantity(idx);
            else return 0;
        }
        if (index >= ADDRESS_RATIO && index < ADDRESS_ACCELENRICH) {
            int idx = (index - ADDRESS_RATIO)/2;
            if (idx >= 0 && idx < getPercentDataCount()) return getPercent(idx);
            else return 0;
        }
        if (index >= ADDRESS_ACCELENRICH) {
            int idx = (index - ADDRESS_ACCELENRICH)/2;
            if (idx >= 0 && idx < getEnrichmentDataCount()) return getEnrichment(idx)*2; // AdvanceAcc Histeresis値 ,2倍して20msから200ms
        }
        return -1;
    }

    private byte[] getByteValueWithOffset(int address, int len) {
        // The header is re-encoded from its current fields before each slice, so the slice
        // reflects any field change made since the last prepare call.
        dataProperties.toBytes();
        // Header offsets count from getPropertyAddress, so address 512 is header byte 0.
        int offset = address - getPropertyAddress();
        return dataProperties.getBytes(offset, len/2);
    }

    private void setValueWithIndex(Integer val, int index) {
        if (index == ADDRESS_SWITCH) setInfo(IDX_SWITCH, val);
        else if (index == ADDRESS_TIME) setInfo(IDX_TIME, val);
        else if (index == ADDRESS_ENRICH) setInfo(IDX_ENRICH, val);
        else if (index >= ADDRESS_INJECTION_TIME && index < ADDRESS_RATIO) {
            int idx = (index - ADDRESS_INJECTION_TIME)/2;
            if (idx >= 0 && idx < getQuantityDataCount()) setQuantity(idx, val);
        } else if (index >= ADDRESS_RATIO && index < ADDRESS_ACCELENRICH) {
            int idx = (index - ADDRESS_RATIO)/2;
            if (idx >= 0 && idx < getPercentDataCount()) setPercent(idx, val);
        } else if (index >= ADDRESS_ACCELENRICH) {
            int idx = (index - ADDRESS_ACCELENRICH)/2;
            // Integer halving mirrors the doubling on read, so an odd device value loses its low
            // bit: 41 is stored as 20 and reads back as 40.
            if (idx >= 0 && idx < getEnrichmentDataCount()) setEnrichment(idx, val/2); // AdvanceAcc Histeresis値 ,2倍して20msから200ms
        }
    }

    private void setByteValueWithOffset(byte[] val, int address, int len) {
        int offset = address - getPropertyAddress();
        dataProperties.setBytes(val, offset, len/2);
    }

    private boolean compareValueWithIndex(Integer val, int index) {
        // Each val is unboxed against the int getters, so the comparison is numeric. Addresses
        // with no mapping always compare equal, and enrichment entries are compared at twice their
        // stored value.
        if (index == ADDRESS_SWITCH && getInfo(IDX_SWITCH) != val) return false;
        if (index == ADDRESS_TIME && getInfo(IDX_TIME) != val) return false;
        if (index == ADDRESS_ENRICH && getInfo(IDX_ENRICH) != val) return false;
        if (index >= ADDRESS_INJECTION_TIME && index < ADDRESS_RATIO) {
            int idx = (index - ADDRESS_INJECTION_TIME)/2;
            if ((idx >= 0 && idx < getQuantityDataCount()) && getQuantity(idx) != val) return false;
        }
        if (index >= ADDRESS_RATIO && index < ADDRESS_ACCELENRICH) {
            int idx = (index - ADDRESS_RATIO)/2;
            if ((idx >= 0 && idx < getPercentDataCount()) && getPercent(idx) != val) return false;
        }
        if (index >= ADDRESS_ACCELENRICH) {
            int idx = (index - ADDRESS_ACCELENRICH)/2;
            if ((idx >= 0 && idx < getEnrichmentDataCount()) && (getEnrichment(idx)*2) != val) return false; // AdvanceAcc Histeresis値 ,2倍して20msから200ms
        }
        return true;
    }

    private boolean compareByteValueWithOffset(String val, int address, int len) {
        int offset = address - getPropertyAddress();
        try {
            // Header bytes are decoded as ISO-8859-1, so each byte becomes one char, then compared
            // ignoring case.
            if (!val.equalsIgnoreCase(new String(dataProperties.getBytes(offset, len/2), "ISO8859_1"))) {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        return true;
    }

    @Override
    public void setTargetMap(int targetMap) {
        this.targetMap = targetMap;
    }

    @Override
    public int getTargetMap() {
        return targetMap;
    }

    @Override
    public boolean hasTwoMap() {
        return true;
    }

    @Override
    public Integer getPropertyAddress() {
        // Boundary between word-coded settings below it and raw header bytes at and above it.
        return 512;  // dataTypeまでのサイズ
    }

    @Override
    public Integer getBankCount() {
        return 1;
    }

    @Override
    public Integer getEEpromAddress() {
        // Any targetMap other than 0 selects the second base address, 1024 bytes above the first.
        return targetMap == 0 ? 16384 : 17408;
    }

    @Override
    public String getStringWithOffset(int address, int len) {
        StringBuffer sb = new StringBuffer();
        // len counts bytes, and each loop step covers four hex digits, that is one two-byte word.
        // Address 32 with len 4 reads quantities 0 and 1, giving "000A0014" for 10 and 20.
        if (address < getPropertyAddress()) {
            for (int i = 0; i < len*2; i+=4) {
                sb.append(to4HexString(getValueWithIndex(address+i/2)));
            }
        } else {
            try {
                sb.append(new String(getByteValueWithOffset(address, len * 2), "ISO8859_1"));
            } catch (UnsupportedEncodingException e) {
                for (int i = 0; i < len; ++i) {
                    sb.append(" ");
                }
            }
        }
        return sb.substring(0, len*2);
    }

    @Override
    public boolean setStringWithOffset(String val, int address) {
        // val is consumed four characters per word, so its length must be a multiple of four. A
        // bad hex digit returns false, but words before it have already been stored.
        if (address < getPropertyAddress()) {
            for (int i = 0; i < val.length(); i+=4) {
                try {
                    setValueWithIndex(intValueFrom4HexString(val, i), address+i/2);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        } else {
            try {
                setByteValueWithOffset(val.getBytes("ISO8859_1"), address, val.length());
            } catch (UnsupportedEncodingException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean compareStringWithOffset(String val, int address, boolean isStrict) {
        if (address < getPropertyAddress()) {
            for (int i = 0; i < val.length(); i+=4) {
                boolean result;
                try {
                    result = compareValueWithIndex(intValueFrom4HexString(val, i), address+i/2);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (!result) {
                    return false;
                }
            }
        } else if (isStrict) {
            if (!compareByteValueWithOffset(val, address, val.length())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void prepareWritingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // Writing stamps the header with the current time. Verifying instead reuses the time read
        // earlier, so both sides encode the same bytes.
        dataProperties.savedTime = nowDateString();
        dataProperties.toBytes();
    }

    @Override
    public void prepareVerifyingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // 保存時刻の比較に使う為に保存時に読みだした時刻
        dataProperties.savedTime = getSavedTime();
        dataProperties.toBytes();
    }

    @Override
    public void afterReadingFromDevice() {
        DeviceDataProperty data = dataProperties;
        // Decodes the header bytes received through setStringWithOffset and copies each field into
        // this object's metadata.
        data.fromBytes();
        setVersion(data.version);
        setModelName(data.modelName);
        setDataType(data.dataType);
        setTitle(data.title);
        setComment(data.comment);
        setSavedTime(data.savedTime);
    }

    @Override
    public boolean afterVerifyingFromDevice() {
        DeviceDataProperty data = dataProperties;
        data.fromBytes();

        // Fields are checked in a fixed order and only the first mismatch is logged. True needs
        // all six to match.
        if (!getVersion().equals(data.version)) {
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + data.version);
        } else if (!getModelName().equals(data.modelName)) {
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + data.modelName);
        } else if (!getDataType().equals(data.dataType)) {
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + data.dataType);
        } else if (!getTitle().equals(data.title)) {
            Logger.e(LOG_TAG, "Title get = " + getTitle()+ " receive = " + data.title);
        } else if (!getComment().equals(data.comment)) {
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + data.comment);
        } else if (!getSavedTime().equals(data.savedTime)) {
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + data.savedTime);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    @Override
    public String getDataType() {
        return "ACCELPUMP";
    }

    protected String nowDateString() {
        Date date = new Date();
        return formatDate(date);
    }

    // ----------------------------------------------------------------------
    // private
    // ----------------------------------------------------------------------
    private String formatDate(Date date) {
        // A new formatter is built per call, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(date);
    }

    private String to4HexString(int val) {
        // The cast keeps the low 16 bits, and Formatter prints a negative short as its 16-bit
        // two's complement, so -1 becomes FFFF and 40000 becomes 9C40.
        return String.format("%1$04x", (short)val).toUpperCase();
    }

    private Integer intValueFrom4HexString(String val, int byteOffset) throws NumberFormatException {
        // Parses four hex digits at byteOffset and sign-extends from 16 bits: FFFF parses as 65535
        // and becomes -1. An invalid digit throws NumberFormatException.
        Integer ret = Integer.valueOf(val.substring(byteOffset, byteOffset + 4), 16);
        if (ret >= 0x8000) {
            ret = (int)(short)ret.intValue();
        }
        return ret;
    }

    public static int getDefaultPumpTimeIndex() {
        // The fallback index getTime uses, selecting 500 from pumpTimes.
        return 4;
    }

}
