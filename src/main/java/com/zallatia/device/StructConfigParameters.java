package com.zallatia.device;

import java.util.EnumMap;
import java.util.Map;

/**
 * Audio-jack configuration profile: sample rates, baud rate and the tuning values of one phone model,
 * plus the reader types the profile supports.
 */
public class StructConfigParameters implements Cloneable {
	private int frequenceInput = 48000;
	private int frequenceOutput = 48000;
	private int baudRate = 9600;
	private short volumeLevelAdjust = 0;
	private byte shuttleChannel = 0;
	private short useVoiceRecognition = 0;
	private short reverseAudioEvents = 0;
	private int powerupLastBeforeCMD = 200;
	private String modelNumber;
	/* Reader types with a status; a type not in the map is unsupported */
	private EnumMap<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus> supportStatus =
			new EnumMap<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus>(ReaderInfo.DEVICE_TYPE.class);

	/** A copy that shares nothing mutable with this profile. */
	@Override
	public StructConfigParameters clone() {
		try {
			StructConfigParameters c = (StructConfigParameters) super.clone();
			c.supportStatus = new EnumMap<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus>(supportStatus);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/* Recording sample rate in Hz */
	public int getFrequenceInput() {
		return frequenceInput;
	}

	public void setFrequenceInput(int frequenceInput) {
		this.frequenceInput = frequenceInput;
	}

	/* Playing sample rate in Hz */
	public int getFrequenceOutput() {
		return frequenceOutput;
	}

	public void setFrequenceOutput(int frequenceOutput) {
		this.frequenceOutput = frequenceOutput;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	/* Steps by which the output volume is lowered */
	public short getVolumeLevelAdjust() {
		return volumeLevelAdjust;
	}

	public void setVolumeLevelAdjust(short volumeLevelAdjust) {
		this.volumeLevelAdjust = volumeLevelAdjust;
	}

	public byte getShuttleChannel() {
		return shuttleChannel;
	}

	public void setShuttleChannel(byte shuttleChannel) {
		this.shuttleChannel = shuttleChannel;
	}

	/* 1 records from the voice recognition source */
	public short getUseVoiceRecognition() {
		return useVoiceRecognition;
	}

	public void setUseVoiceRecognition(short useVoiceRecognition) {
		this.useVoiceRecognition = useVoiceRecognition;
	}

	/* 1 swaps the headset plug and unplug events */
	public short getReverseAudioEvents() {
		return reverseAudioEvents;
	}

	public void setReverseAudioEvents(short reverseAudioEvents) {
		this.reverseAudioEvents = reverseAudioEvents;
	}

	/* Power-up time in ms before a command */
	public int getPowerupLastBeforeCMD() {
		return powerupLastBeforeCMD;
	}

	public void setPowerupLastBeforeCMD(int powerupLastBeforeCMD) {
		this.powerupLastBeforeCMD = powerupLastBeforeCMD;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public ReaderInfo.SupportStatus querySupportStatus(ReaderInfo.DEVICE_TYPE type) {
		ReaderInfo.SupportStatus s = supportStatus.get(type);
		return s == null ? ReaderInfo.SupportStatus.UNSUPPORTED : s;
	}

	public void setSupportStatus(ReaderInfo.DEVICE_TYPE type, ReaderInfo.SupportStatus status) {
		supportStatus.put(type, status);
	}
}
