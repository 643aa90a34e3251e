/*
 * Holds one row of a choice list: a label, a key used for matching, an optional icon, an enabled
 * flag and, for slider rows, the range, step, current value and display format. Four constructors
 * set different subsets of these, and any field a constructor skips keeps its declared default.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.adapter;

public class ChoiceItem {

	/**
	 * Row kind as read by ChoiceListAdapter: 1 marks a master row whose selection also checks the
	 * next row, and 2 marks a detail row shown only while its linked row is checked.
	 */
	private int id = 0;

	/**
	 * Selection value.
	 */
	private int selection = -1;

	private String label = "";
	private String key = "";
	/**
	 * -1 means no icon; the adapter hides the icon for any negative value.
	 */
	private int iconRes = -1;
	private boolean enabled = true;
	/**
	 * Index of another row in the same list, used by detail rows; -1 means none.
	 */
	private int linkedIndex = -1;

	private boolean hasSlider = false;
	private int sliderMax = 100;
	private int sliderMin = 0;
	private double sliderStep = 1;
	/**
	 * The non-slider constructors set this to -1.
	 */
	private double sliderValue = -1;
	/**
	 * Passed along with the value to AmbiUtils.formatWithUnit for the value label.
	 */
	private String valueFormat = "%.0f";
	private boolean sliderRounded = false;

	public ChoiceItem(int _id, String _label, String _key, int _iconRes) {
		id = _id;
		label = _label;
		key = _key;
		iconRes = _iconRes;
		enabled = true;
		linkedIndex = -1;

		hasSlider = false;
		sliderValue = -1;
	}

	public ChoiceItem(int _id, String _label, String _key, int _iconRes, boolean _enabled) {
		id = _id;
		label = _label;
		key = _key;
		iconRes = _iconRes;
		enabled = _enabled;
		linkedIndex = -1;

		hasSlider = false;
		sliderValue = -1;
	}

	/**
	 * No setter exists for hasSlider, so this constructor is the only way to make a slider row;
	 * the step must be non-zero because the adapter divides by it.
	 */
	public ChoiceItem(int _id, String _label, String _key, int _iconRes, int _linkedIndex, int _sliderMax,
					  int _sliderMin, double _sliderStep, double _sliderValue, boolean _sliderRouonded,
					  String _valueFormat) {
		id = _id;
		label = _label;
		key = _key;
		iconRes = _iconRes;
		enabled = true;
		linkedIndex = _linkedIndex;

		hasSlider = true;
		sliderMax = _sliderMax;
		sliderMin = _sliderMin;
		sliderStep = _sliderStep;
		sliderValue = _sliderValue;
		sliderRounded = _sliderRouonded;
		valueFormat = _valueFormat;
	}

	/**
	 * Leaves id 0, icon -1, enabled true and no slider, so the row is an ordinary choice matched
	 * by its key.
	 */
	public ChoiceItem(String _key, String _label) {
		key = _key;
		label = _label;
	}

	public int getId() {
		return id;
	}

	public int getSelection() {
		return selection;
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	public int getIconRes() {
		return iconRes;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getLinkedIndex() {
		return linkedIndex;
	}

	public boolean hasSlider() {
		return hasSlider;
	}

	public int getSliderMax() {
		return sliderMax;
	}

	public int getSliderMin() {
		return sliderMin;
	}

	public double getSliderStep() {
		return sliderStep;
	}

	public double getSliderValue() {
		return sliderValue;
	}

	public boolean isSliderRounded() {
		return sliderRounded;
	}

	public String getValueFormat() {
		return valueFormat;
	}

	public void setSelection(int selection) {
		this.selection = selection;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSliderValue(double sliderValue) {
		this.sliderValue = sliderValue;
	}

	public void setSliderRounded(boolean sliderRounded) {
		this.sliderRounded = sliderRounded;
	}

}
