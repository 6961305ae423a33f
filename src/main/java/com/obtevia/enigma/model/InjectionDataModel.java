/*
 * Holds an injection map as a flat list of integers, one per throttle row and engine-speed column,
 * and serves it through three views: an editable table with flipped rows so the highest throttle
 * is on top, a 3D chart sampled by throttle and speed, and a device word image addressed by byte.
 * createValue must run first, because it sizes the list and the dwell and temperature arrays.
 * After that, every map read and write goes through getValue and setValue, which turn a row and
 * column into the index row × columnCount + column. Device words hold twice the table value and
 * use 32 slots per throttle row; slots past the last column read as 0. A highlighted running cell
 * is tracked, and table listeners are told when it moves or when a value is set.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.android.model.TableModel;
import com.obtevia.android.model.Validator;
import com.obtevia.android.opengl.ColorProvider;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.io.InjectionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An injection map stored as throttle rows by engine-speed columns. The same data is exposed as an
 * editable table, as a 3D chart and as device-indexed data. Subclasses give the data type, the
 * EEPROM addresses and the dwell and temperature tables.
 */
public abstract class InjectionDataModel extends WordImageData
    implements TableModel, Chart3DModel, ColorProvider, InjectionData, Validator, IncOrDecCellDialog.ValueFilter {
	
	static final int MIN_INJECTION_FOR_COLOR = -2500;
	static final int MAX_INJECTION_FOR_COLOR = 2500;

	private static final int HUE_WIDTH_FIREPLUS = 240;
	private static final int HUE_FOR_MIN_FIREPLUS = 240;
	
	private static final int HUE_WIDTH = 300;
	private static final int HUE_FOR_MIN = 255;

	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Device image of two banks, by byte address: 672 value words (32 slots a throttle row) from
	 * 0x0000, dwell words from 0x0540, temperature words from 0x0580, header bytes from 0x0600 to
	 * 0x0800.
	 */
	private static final int ADDRESS_DWELL = 0x0540;
	private static final int ADDRESS_TEMP = 0x0580;
	private static final int ADDRESS_PROPERTY = 0x0600;
	
	static Map<String, ModelParams> models = new HashMap<String, ModelParams>();
	
	/**
	 * Pairs a minimum and maximum injection bound; instances are kept in the static models map by
	 * string key.
	 */
	static class ModelParams {
		ModelParams(int min, int max) {
			this.minInjection = min;
			this.maxInjection = max;
		}
		public int minInjection;
		public int maxInjection;
	}
	
	private final String LOG_TAG = "InjectionDataModel";
	
	/**
	 * Fixed at 32 device slots per throttle row, whatever getColumnCount returns, so device index
	 * 33 is row 1, column 1.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	// デバイスの単位を変換する　
	private float UNIT_INJECTION_ON_DEVICE = 0.5f;
	
	/**
	 * Flat map storage of getRowCount() × getColumnCount() entries; row 0 is the lowest throttle,
	 * not the top table row.
	 */
	private List<Integer> values = new ArrayList<Integer>();
	private DwellData[] dwellDatas;

	private Context context;
	private BaseApplication application;
	private String dataType = "ADJUST";
	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	/**
	 * Flat data index of the highlighted running cell, or null when none is shown.
	 */
	private Integer runningPosition;
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	private Map<Integer, DrawingColor> colorMap = new TreeMap<Integer, DrawingColor>();
	private CollectionData[] tempDatas;
	{
		colorMap.put(-1500, new DrawingColor(0f, 0f, 1f));
		colorMap.put(-700, new DrawingColor(0f, 1f, 0f));
		colorMap.put(-450, new DrawingColor(0.5f, 1f, 0f));
		colorMap.put(-200, new DrawingColor(1f, 1f, 0f));
		colorMap.put(200, new DrawingColor(1f, 1f, 1f));
		colorMap.put(400, new DrawingColor(1f, 180f/256f, 0f));
		colorMap.put(600, new DrawingColor(1f, 128f/256f, 0f));
		colorMap.put(800, new DrawingColor(1f, 85f/256f, 0f));
		colorMap.put(1100, new DrawingColor(1f, 0.25f, 0.25f));
		colorMap.put(1500, new DrawingColor(1f, 0f, 0f));
		colorMap.put(Integer.MAX_VALUE, new DrawingColor(0.5f, 0f, 0f));
	}
	
	public InjectionDataModel(Context context, BaseApplication application) {
		this.context = context;
		this.application = application;
	}
	
	/**
	 * Must be called before any map access, since values starts empty and get/set index into it.
	 * The list size is fixed from getColumnCount at this moment, so the row × columns + column
	 * arithmetic stays valid only while maxEngineRPM doesn't change. Dwell entries start at engine
	 * speeds 0, 500, 1000…, and temperature entries at -10, -5, 0… in steps of 5.
	 */
	public void createValue() {
	    for(int i =0; i < getRowCount(); i++) {
	    	for(int j = 0; j < getColumnCount(); j++) {
	    		values.add(0);
	    	}
	    }
	    
	    dwellDatas = new DwellData[getDwellCount()];
	    for(int i = 0 ; i < getDwellCount(); i++) {
	    	dwellDatas[i] = new DwellData(i * scaleOfEngineSpeed());
	    }
	    
	    tempDatas = new CollectionData[getTempCount()];
	    for(int i = 0; i < getTempCount(); i++) {
	    	tempDatas[i] = new CollectionData(5 * i - 10);
	    }
	}
	
	@Override
	public void setInjection(int value, int tps, int engineRPM) {
		// 表示領域にあわせる
		setValue(value, (tps-minThrottlePosition())  / scaleOfThrottlePosition() ,
				(engineRPM-minEngineSpeed()) / scaleOfEngineSpeed());
	}
	
	@Override
	public int getInjecton(int tps, int engineRPM) {
		// getValue returns "" for a cell outside the grid or a disabled one; that case is read
		// here as 0.
		String result = getValue((tps-minThrottlePosition()) / scaleOfThrottlePosition(),
				(engineRPM-minEngineSpeed()) / scaleOfEngineSpeed()).toString();
		if(result == "") {
			return 0;
		} else {
			return Integer.valueOf(result);
		}
	}

	@Override
	public int getInjectionWithIndex(int index) {
		// Device index 70 splits into row 2 and slot 6; slots at or past getColumnCount are
		// padding.
		int realIndex = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		
		if (realIndex >= getColumnCount()) {
			return 0;
		}
		
		String result = getValue(row , realIndex).toString();
		if(result == "") {
			return 0;
		} else {
			// (int)(1/0.5) is 2, so a table value of 5 is sent to the device as 10.
			return Integer.valueOf(result) * (int)(1/UNIT_INJECTION_ON_DEVICE);
		}
	}
	
	@Override
	public void setInjectionWithIndex(int value, int index) {
		int realIndex = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		
		if (realIndex >= getColumnCount()) {
			return;
		}

		// The halved value goes through setValue's float parse and is truncated toward zero, so
		// device 7 becomes 3 and -7 becomes -3.
		setValue(value * UNIT_INJECTION_ON_DEVICE, row , realIndex);
	}
	
	private int countOfEngineSpeed() {
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}
	
	private int countOfThtottlePosision() {
		return (maxThrottlePosition()-minThrottlePosition()) / scaleOfThrottlePosition() + 1;
	}
	
	@Override
	public int getCount() {
		// Counts device slots, 32 per row × 21 rows = 672, not table cells.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}
	
	@Override
	public int maxInjection() {
	    return application.getMaxInjectionSub();
	}
	
	@Override
	public int minInjection() {
	    return application.getMinInjectionSub();
	}
	
	@Override
	public float dwellPointAdjust() {
	    return 1;
	}
	
	@Override
	public float pointAdjust() {
		return 1f;	        
	}

	@Override
	public int scaleOfEngineSpeed() {
		return 500;
	}
	
	@Override
	public int maxEngineSpeed() {
		// Columns are labelled by the start of each 500 rpm bucket, so the last label sits one
		// step below the limit: a 16000 limit gives 15500 and 32 columns.
		return application.maxEngineRPM() - scaleOfEngineSpeed();
	}
	
	@Override
	public int minEngineSpeed() {
		return 0;
	}
	
	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public int maxThrottlePosition() {
		
		return 100;
	}

	@Override
	public int minThrottlePosition() {
		return 0;
	}

	@Override
	public int scaleOfThrottlePosition() {
		return 5;
	}
	
	@Override
	public int getAxisXMax() {
		return maxEngineSpeed();
	}

	@Override
	public int getAxisXMin() {
		return minEngineSpeed();
	}

	@Override
	public int getAxisYMax() {
		return maxInjection();
	}

	@Override
	public int getAxisYMin() {
		return minInjection();
	}

	@Override
	public int getAxisZMax() {
		return maxThrottlePosition();
	}

	@Override
	public int getAxisZMin() {
		return minThrottlePosition();
	}

	@Override
	public int getAxisXScaleForValue() {
		return scaleOfEngineSpeed();
	}

	@Override
	public int getAxisZScaleForValue() {
		return scaleOfThrottlePosition();
	}

	@Override
	public int getY(int x, int z) {
		// The chart's x is engine speed and its z argument is throttle, so they are swapped into
		// getInjecton(tps, rpm).
		return getInjecton(z, x);
	}

	@Override
	public int getAxisXScale() {
		return 1000;
	}

	@Override
	public int getAxisYScale() {
		return 500;
	}

	@Override
	public int getAxisZScale() {
		return 20;
	}

	@Override
	public String getAxisXName(int value) {
		// Shown in thousands, padded to width 2: 12000 becomes "12".
		return String.format("%1$2d", value/1000);
	}

	@Override
	public String getAxisYName(int value) {
		return String.format("%-4d", value);
	}

	@Override
	public String getAxisZName(int value) {
		return String.format("%1$3d", value);
	}

	@Override
	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}

	@Override
	public String getAxisYTitle() {
		return context.getResources().getString(R.string.axis_name_injection_quantity);
	}

	@Override
	public String getAxisZTitle() {
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	@Override
	public void addChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.add(listener);
	}

	@Override
	public void removeChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.remove(listener);
	}

	@Override
	public void noticeChanged() {
		// A fresh event is built for each listener.
		for (Chart3DModelListener listener : chart3DModelListeners) {
			listener.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}

	@Override
	public int getColumnCount() {
		// With the values above, (maxEngineRPM - 500) / 500 + 1 columns, e.g. 32 for a 16000
		// limit.
		return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		// 100 / 5 + 1 = 21 throttle rows, from 0% to 100%.
		return (maxThrottlePosition()-minThrottlePosition())/scaleOfThrottlePosition() + 1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Table rows run top-down while storage runs from low throttle, so with 21 rows table row
		// 0 reads data row 20.
		return getValue(getRowCount() - row - 1, column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		setValue(value, getRowCount() - row - 1, column);
	}

	@Override
	public Object adjustValue(Object value, int row, int column) {
		// Parseable numbers are clamped into [minInjection, maxInjection], e.g. 9999 becomes
		// maxInjection; unparseable input is returned unchanged for validate to reject.
		try {
			Integer ret = Integer.valueOf(value.toString());
			if (ret > maxInjection()) {
				return maxInjection();
			} else if (ret < minInjection()) {
				return minInjection();
			} else {
				return value;
			}
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * getValue and setValue check this, so an override returning false makes a cell read as "" and
	 * ignore writes.
	 */
	public Boolean isCellEnable(int row, int column) {
		return true;
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		return true;		
	}

	@Override
	public boolean hasRowHeader() {
		return true;
	}

	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}

	@Override
	public Object getColumnHeaderName() {
		return "TPS";
	}

	@Override
	public Object getColumnName(int column) {
		return "" + (minEngineSpeed() + column * scaleOfEngineSpeed());
	}

	@Override
	public Object getRowName(int row) {
		// Row 0 is labelled "100%" because of the flip.
		return (getRowCount() - row - 1) * this.scaleOfThrottlePosition() + "%";
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		this.tableModelListeners.add(listener);
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		this.tableModelListeners.remove(listener);
	}
	
	@Override
	public boolean isRunningAt(int row, int column) {
		Logger.v(LOG_TAG, "isRunningAt row/column/runnningPos - " + row + "/" + column + "/" 
				+ runningPosition +"/");
		if (runningPosition == null) {
			return false;
		}
		// Converts the table row back to a data row before comparing with the stored flat index.
		int index = this.indexOf(getRowCount() - row - 1, column);
		Logger.v(LOG_TAG, "isRunningAt row/column/runnningPos/index - " + row + "/" + column + "/" 
				+ runningPosition +"/" + index);
		return index == runningPosition;
	}
	
	@Override
	public String validate(Object value) {
		// An empty string and a lone minus sign both count as valid (null).
		if ("".equals(value)) {
			return null;
		}
		if ("-".equals(value)) {
			return null;
		}
		Integer val = null;
		try {
			if(value instanceof Integer) {
				val = (Integer)value;
			} else {
				val = Integer.valueOf(value.toString());
			}
		} catch (NumberFormatException e) {
		}
		// A value that failed to parse stays null and gets the same out-of-range message as one
		// outside the bounds.
		if (val == null || val < minInjection() || val > maxInjection()) {
			return context.getString(R.string.message_alert_outof_injection, minInjection(), maxInjection());
		} else {
			return null;
		}
	}
	
	@Override
	public Integer colorFor(int row, int column) {
		Object obj = getValueAt(row, column);
		Integer value = 0;
		try {
			// Any non-numeric cell is coloured as 0.
			value = Integer.valueOf(obj.toString());
		} catch (Exception e) {
		}
		
		int min = application.getMinInjectionSubForColor();
		int max = application.getMaxInjectionSubForColor();
		
		// The colour range comes from the application's colour bounds, not from
		// minInjection/maxInjection.
		return ColorUtilsFirePlus.valueToARGB(max, min, value, HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
	}
	
	@Override
	public DrawingColor colorForY(int y) {
		int min = application.getMinInjectionSubForColor();
		int max = application.getMaxInjectionSubForColor();
		
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(max, min, y, HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
		// DrawingColor takes 0–1 channels, so each 0–255 component is divided by 255.
		return new DrawingColor(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
	}
	
	@Override
	public Integer activeCellColor(int row, int column) {
		Object obj = getValueAt(row, column);
		Integer value = 0;
		try {
			value = Integer.valueOf(obj.toString());
		} catch(NumberFormatException e) {
			value = 0;
		}
		// Zero and positive values get the blue-toned highlight; negative values get the red-toned
		// one.
		if (value >= 0) {
			return Color.argb(0xff, 0x00, 0x33, 0xcc);
		} else {
			return Color.argb(0xff, 0xcc, 0x33, 0x00);
		}
	}
	
	private Integer indexOf(int row, int column) {
		// Only upper bounds are checked; a null result makes getValue return "" and setValue do
		// nothing.
		if (row >= getRowCount() || column >= getColumnCount()) {
			return null;
		}
		return getColumnCount() * row + column;
	}

	public Object getValue(int row, int column) {
		if (!isCellEnable(row, column)) {
			return "";
		}
		Integer index = indexOf(row, column);
		if (index == null) {
			return "";
		}
		Logger.v(LOG_TAG, "get value  = " + values.get(index)
				+ " at row/column = " + row + "/" + column + ",index = " + index);
		
		return values.get(index);
	}

	public void setValue(Object value, int row, int column) {
		if (!isCellEnable(row, column)) {
			return;
		}
		Integer index = indexOf(row, column);
		if (index == null) {
			return;
		}
		Integer real = 0;
		try {
			// Input is parsed as a float and truncated, so "12.9" stores 12; anything unparseable
			// stores 0 instead of failing.
			Float temp = Float.valueOf(value.toString());
			real = temp.intValue();
		} catch (Exception e) {
			real = 0;
		}
		values.set(index, real);
		// Events carry the data row as passed to this method, not the flipped table row.
		for (TableModelListener listener : tableModelListeners) {
			listener.tableChanged(new TableModelEvent(this, row, column));
		}
	}
	
	/**
	 * 0 here, so createValue makes an empty dwell array and dwell reads give 0 unless a subclass
	 * overrides the count.
	 */
	public int getDwellCount() {
		return 0;
	}
	
	@Override
	public int getDwellWithIndex(int index) {
		if (index >= getDwellCount()) {
			return 0;
		}
		return dwellDatas[index].percent;
	}
	
	@Override
	public void setDwellWithIndex(int value, int index) {
		if (index >= getDwellCount()) {
			return;
		}
		
		dwellDatas[index].percent = value;
	}
	
	@Override
	public boolean hasDwell() {
	    return false;
	}
	
	@Override
	public int getTempCount() {
		return 0;
	}
	
	@Override
	public int getTempWithIndex(int index) {
		if (index >= getTempCount()) {
			return 0;
		}
		return tempDatas[index].value;
	}
	
	@Override
	public void setTempWithIndex(int value, int index) {
		if (index >= getTempCount()) {
			return;
		}
		tempDatas[index].value = value;
	}
	
	@Override
	public boolean hasTemp() {
	    return false;
	}
	
	public int indexWithEngnieSpeedAndTPS(int engineSpeed, int tps) {
		// TPS のIndex * 一行の縦軸の数 +　 rpmのindex
		
		int tpsIndex = (tps- minThrottlePosition()) / scaleOfThrottlePosition();
		int column = columnWithEngineSpeed(engineSpeed);
		return indexOf(tpsIndex, column);
	}
	
	public int columnWithEngineSpeed(int engineSpeed) {
		// Speeds past the last bucket are pinned to it: with 32 columns, 20000 rpm gives 40, which
		// becomes 31.
		int column = (engineSpeed -minEngineSpeed()) / scaleOfEngineSpeed();
		int columnCount = getColumnCount();
		if (column >= columnCount) {
			column = columnCount - 1;
		}
		return column;
	}
	
	public int rowWithThrottlePosition(int tps) {
		return (tps-minThrottlePosition()) / scaleOfThrottlePosition();
	}

	public void setRunningAt(int tps, int engineSpeed) {
		// The speed column is clamped to the last column, so speeds above the top bucket still
		// highlight a cell.
		int column = columnWithEngineSpeed(engineSpeed);
		int row = rowWithThrottlePosition(tps);
		int index = indexOf(row, column);
		// Listeners are notified only when the running cell changes, so repeated samples in the
		// same cell cause no redraw.
		if (runningPosition == null || index != runningPosition) {
			int preRunningRow = -1, preRunningColumn = 0;
			if (runningPosition != null) {
				// The previous cell is found by splitting the flat index with the same column
				// count used to build it.
				preRunningRow = runningPosition / getColumnCount();
				preRunningColumn = runningPosition % getColumnCount();
			}
			runningPosition = index;
			Logger.v(LOG_TAG, "setRunningAt row/column/index = "
					+ runningPosition + "/" + row + "/" + column);
			for (TableModelListener listener : tableModelListeners) {
				// Both the new cell and the old one are refreshed in table coordinates (flipped
				// rows) so the old highlight is cleared.
				listener.tableChanged(new TableModelEvent(this, getRowCount() - row - 1, column));
				if (preRunningRow >= 0) {
					listener.tableChanged(new TableModelEvent(this, getRowCount() - preRunningRow - 1, preRunningColumn));
				}
			}
		}
	}
	
	public void clearRunning() {
		if (runningPosition != null) {
			int row = runningPosition / getColumnCount();
			int column = runningPosition % getColumnCount();
			// The position is cleared before notifying, so isRunningAt already returns false when
			// listeners redraw the cell.
			runningPosition = null;
			for (TableModelListener listener : tableModelListeners) {
				listener.tableChanged(new TableModelEvent(this, getRowCount() - row - 1, column));
			}
		}
	}
	
	protected String nowDateString() {
		return formatDate(new Date());		
	}
	
	private String formatDate(Date date) {
		// A new formatter is made on each call because SimpleDateFormat keeps internal state and
		// isn't thread-safe. It uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(date);
	}
	
	public DwellData[] getDwellDatas() {
		return dwellDatas;
	}
	
	public CollectionData[] getTempDatas() {
		return tempDatas;
	}
	
	@Override
	protected int getWordWithAddress(int address) {
		// Byte addresses are halved into word indexes: 0x0010 is map word 8, and 0x0542 is dwell
		// word 1.
		if (address < ADDRESS_DWELL) {
			return getInjectionWithIndex(address / 2);
		} else if (address < ADDRESS_TEMP) {
			return getDwellWithIndex((address - ADDRESS_DWELL) / 2);
		}
		// Addresses from 0x0580 upward all go to the temperature table; past its count, reads give
		// 0.
		return getTempWithIndex((address - ADDRESS_TEMP) / 2);
	}

	@Override
	protected void setWordWithAddress(int value, int address) {
		if (address < ADDRESS_DWELL) {
			setInjectionWithIndex(value, address / 2);
		} else if (address < ADDRESS_TEMP) {
			setDwellWithIndex(value, (address - ADDRESS_DWELL) / 2);
		} else {
			setTempWithIndex(value, (address - ADDRESS_TEMP) / 2);
		}
	}

	@Override
	public Integer getPropertyAddress() {
		// Header bytes start here and are not handled by the word routing above.
		return ADDRESS_PROPERTY;
	}

	@Override
	public Integer getBankCount() {
		return 2;
	}

	@Override
	public String toDisplayValue(int value) {
		return String.valueOf(value);
	}

	@Override
	public int fromDisplayValue(String displayValue) {
		try {
			// Any unparseable text becomes 0 instead of throwing.
			return Integer.valueOf(displayValue);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getMaxValue() {
		return maxInjection();
	}

	@Override
	public String getInputTitle() {
		return "";
	}

	@Override
	public String getIncTitle() {
		return "";
	}

	@Override
	public String getDecTitle() {
		return "";
	}

	@Override
	public String getIncOrDecTitle() {
		return "";
	}
	
}
