package com.zallatia.device;

/**
 * Reader types the SDK knows and whether a configuration supports one of them.
 */
public class ReaderInfo {

	/** Every reader the SDK can drive; the transport follows from the type. */
	public enum DEVICE_TYPE {
		DEVICE_UNKNOWN,
		DEVICE_UNIMAG,
		DEVICE_UNIMAG_PRO,
		DEVICE_UNIJACK,
		DEVICE_UNIPAY,
		DEVICE_UNIPAY_USB,
		DEVICE_UNIPAY_I_V,
		DEVICE_UNIPAY_I_V_USB,
		DEVICE_VP3300_AJ,
		DEVICE_VP3300_AJ_USB,
		DEVICE_VP3300_USB,
		DEVICE_VP3300_BT,
		DEVICE_VP3300_BT_USB,
		DEVICE_BTPAY,
		DEVICE_BTPAY_USB,
		DEVICE_BTMAG,
		DEVICE_MINISMART_II,
		DEVICE_AUGUSTA,
		DEVICE_KIOSK_III,
		DEVICE_VENDI,
		DEVICE_VP2000,
		DEVICE_NEO2_USB,
		DEVICE_NEO2_BT,
		DEVICE_VP8800
	}

	/** Whether an audio configuration profile supports a reader type. */
	public enum SupportStatus {
		SUPPORTED,
		UNSUPPORTED
	}
}
