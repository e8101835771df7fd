/*
 * Loads firmware images and starts firmware update tasks on a connected reader. setIDT_Device must
 * run first: it pulls the device's task manager, USB HID channel and task export out of private
 * fields by reflection. An image is then loaded with setFirmwareFile or
 * setFirmwareEncryptedBINFile, which fills either fm_file (an .fm binary split into blocks, or a
 * .txt command list) or the raw .bin bytes and their CRC. The no-argument updateFirmware sends
 * fm_file along a path chosen by reader type, while the byte[] overload sends the .bin data with
 * an optional challenge response. Results and errors go back through the callback given to the
 * constructor.
 */
package com.zallatia.device.audiojack.tools;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.DeviceToolProxy;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_Device.TaskExport;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.usb.IDTechUsbHid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;

public class FirmwareUpdateTool
{
	private IDT_Device _device = null;
	private final FirmwareUpdateToolMsg _umtMsg;
	private TaskManager _umMan = null;
	private IDTechUsbHid _usb = null;
	
	private boolean _cfg_isEncryptedUpdate = false;
	private byte[] _cfg_bin = null;
	private Short _cfg_bin_crc = null;
	
	private TaskExport _taskExport = null;

	public FirmwareUpdateTool(FirmwareUpdateToolMsg callback, Context context)
	{
		if(callback == null)
			throw new NullPointerException("argument must not be null");

		_umtMsg = callback;
	}
	
	// Picks the device's internal TaskManager, USB HID and TaskExport instances via reflection
	public void setIDT_Device(IDT_Device instance)
	{
		// Only _umMan is cleared here, so _usb and _taskExport keep any value from an earlier call
		// until a matching field is found on the new instance.
		_device = instance;
		_umMan = null;
		
		// getDeclaredFields covers only the instance's own class, and each match below compares
		// exact types, so fields declared in a superclass or with a subtype are not picked up.
		Field[] flds = instance.getClass().getDeclaredFields();
		
		for(Field f : flds) {
			if(f.getType().equals(TaskManager.class)) {
				try {
					boolean origVal = f.isAccessible();
					// Access is switched on so private fields can be read, then restored to its
					// previous setting.
					f.setAccessible(true);
					_umMan = (TaskManager) f.get(instance);
					f.setAccessible(origVal);
					// The loop stops early once all three references are set, so later fields are
					// not scanned.
					if(_usb != null && _taskExport != null)
						return;
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			} else if(f.getType().equals(IDTechUsbHid.class)) {
				try {
					boolean origVal = f.isAccessible();
					f.setAccessible(true);
					_usb = (IDTechUsbHid) f.get(instance);
					f.setAccessible(origVal);
					if(_umMan != null && _taskExport != null)
						return;
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			} else if(f.getType().equals(TaskExport.class)) {
				try {
					boolean origVal = f.isAccessible();
					f.setAccessible(true);
					_taskExport = (TaskExport) f.get(instance);
					if(_umMan != null && _usb != null)
						return;
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
	}
	
	public FMStruct getFmFile() {
		return fm_file;
	}

	public void setFmFile(String[] _commands) {
		this.fm_file = new FMStruct(_commands);
	}

	public DeviceToolProxy getSDKToolProxy() {
		return null;
	}

	public boolean setFirmwareFile(String strFilePathName) {
		boolean result = false;

		// A match is case-sensitive, so "fw.BIN" matches none of the branches and returns false
		// without changing any loaded state. A plain .bin path is loaded as unencrypted.
		if (strFilePathName.endsWith(".bin"))
			result = setFirmwareBINFile(strFilePathName,false);
		else if (strFilePathName.endsWith(".fm"))
			result = setFirmwareFMFile(strFilePathName);
		else if (strFilePathName.endsWith(".txt"))
			result = setFirmwareTXTFile(strFilePathName);

		return result;
	}

	private FMStruct fm_file = null;

	private boolean setFirmwareFMFile(String strFilePathName) {
		boolean result = false;

		File file = new File(strFilePathName);
		if (file.exists()) {
			int fileLen = (int) file.length();
			FileInputStream fin = null;

			try {
				fin = new FileInputStream(strFilePathName);
				byte[] bytesfm = new byte[fileLen];
				fin.read(bytesfm);

				// A file shorter than the fixed FMStruct layout makes arraycopy throw an
				// IndexOutOfBoundsException subtype. The catch below handles it, leaving fm_file
				// unchanged and result false.
				fm_file = new FMStruct(bytesfm);
				result = true;

			} catch (IOException | IndexOutOfBoundsException e) {
				UMLog.e("FWUpdate", "file failed to load: " + e);
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {}
				}
			}
		}

		return result;
	}

	private boolean setFirmwareTXTFile(String strFilePathName) {
		boolean result = false;
		File file = new File(strFilePathName);
		if (file.exists()) {
			BufferedReader br = null;
			int count = 0;
			boolean hasEnd = false;
			try {
				// count lines up to and including the "END>" terminator
				br = new BufferedReader(new FileReader(file));
				while (true) {
					String line = br.readLine();
					// The assignment sets hasEnd to true only when the loop stops on an "END>"
					// line, matched without regard to case.
					if (line == null || (hasEnd = line.equalsIgnoreCase("END>")))
						break;
					count++;
				}
				// When present, adds one so that the "END>" line itself becomes the last entry in
				// commands. The second reader then starts again from the top of the file.
				if (hasEnd)
					count += 1;
				br.close();
				br = null;

				br = new BufferedReader(new FileReader(file));
				// The second pass reads exactly count lines, so any lines after "END>" are never
				// stored.
				String[] commands = new String[count];
				for (int i = 0; i < count; i++) {
					String line = br.readLine();
					commands[i] = new String(line);
				}

				fm_file = new FMStruct(commands);
				result = true;

			} catch (IOException ex) {
				result = false;
			} finally {
				if (br != null) {
					try {
						br.close();
						br = null;
					} catch (Exception ex) {
					}
				}
			}
		}
		return result;
	}
	
	public boolean setFirmwareEncryptedBINFile(String strFilePathName) {
		return setFirmwareBINFile(strFilePathName,true);
	}

	private boolean setFirmwareBINFile(String strFilePathName, boolean _cfg_isEncryptedUpdate) {
		
		// The mode is stored before loading, so it changes the block size and response length
		// reported below even if the load fails.
		this._cfg_isEncryptedUpdate = _cfg_isEncryptedUpdate;
		this._cfg_bin = binfile_checkAndLoad(strFilePathName, _cfg_isEncryptedUpdate);
		if(this._cfg_bin != null) {
			// The CRC starts from all ones ((short)-1) and takes each byte in file order through
			// Common.crc_Update.
			short crc = (short)-1;
			for(byte b : _cfg_bin) {
				crc = Common.crc_Update(crc, b);
			}
			this._cfg_bin_crc = crc;
			return true;
		} else {
			this._cfg_bin_crc = null;
		}
		
		return false;
	}

	public int getBINFileBlockSize() {
		if(_taskExport == null) {
			// Before a TaskExport is found the reader type is unknown, so only the encryption flag
			// decides the size. This matches the block size binfile_checkAndLoad checks.
			return _cfg_isEncryptedUpdate ? 258 : 256;
		} else {
			if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB)
				return 1024;
			else
				return _cfg_isEncryptedUpdate ? 258 : 256;
		}
	}
	public int getRequiredChallengeResponseLength() {
		if(_taskExport == null) {
			return _cfg_isEncryptedUpdate ? 24 : 8;
		} else {
			if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB)
				return 0;
			else
				return _cfg_isEncryptedUpdate ? 24 : 8;
		}
	}
	public Integer getCRCOfBinFile() {
		// The short is sign-extended, so a CRC of 0xFFFF is returned as -1, not 65535.
		return _cfg_bin_crc == null ? null : ((int)_cfg_bin_crc);
	}
	
	public boolean getChallenge() {
		// This needs setIDT_Device to have found a TaskExport and TaskManager, because both are
		// used without a null check.
		if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB)
			return false;
		
		TaskStartRet startRet = _umMan.task_start_fwGetChallenge(_umtMsg);
		return startRet == TaskStartRet.SUCCESS ? true : false;
	}
	
	public boolean updateFirmware() {
		boolean result = false;
		
		// Each empty branch is a failed precondition. It leaves result false and sends no
		// callback.
		if(fm_file == null){
			
		} else if(!_device.device_isConnected()) {
			
		} else if(_taskExport == null) {
			
		} else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
			// Only DEVICE_UNIPAY uses the task manager. The listed USB types go through the HID
			// channel, and any other type returns false.
			TaskStartRet startRet = _umMan.task_start_fwUpdate(_umtMsg, fm_file);
			if (startRet == TaskStartRet.SUCCESS)
				result = true;
		} else if(_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VENDI
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP2000 || _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
			if (_usb.updateFirmware(_umtMsg, fm_file))
				result = true;
		}
		
		return result;
	}
	
	public boolean updateFirmware(byte[] challengeResponse) {
		boolean result = false;
		
		if(_cfg_bin == null) {
			// Code 306 is reported when no .bin image is loaded. 308 and 309 below report a
			// response of the wrong length for plain and encrypted images.
			_umtMsg.onReceiveMsgUpdateFirmwareResult(306);
		} else if(!_device.device_isConnected()) {
			
		} else {
			// A null response is passed through unchecked, which fits readers whose required
			// length is 0.
			if(challengeResponse != null) {
				if(!_cfg_isEncryptedUpdate && challengeResponse.length != 8) {
					_umtMsg.onReceiveMsgUpdateFirmwareResult(308);
					return result;
				}
				if(_cfg_isEncryptedUpdate && challengeResponse.length != 24) {
					_umtMsg.onReceiveMsgUpdateFirmwareResult(309);
					return result;
				}
				// The copy means later changes the caller makes to its array do not reach the
				// started task.
				challengeResponse = challengeResponse.clone();
			}
			
			TaskStartRet startRet = _umMan.task_start_fwUpdate(_umtMsg, _cfg_isEncryptedUpdate, _cfg_bin, challengeResponse);
			if(startRet == TaskStartRet.SUCCESS) {
				result = true;
			}
		}
		
		return result;
	}
	
	private static byte[] binfile_checkAndLoad(String binfile, boolean encrypted) {
		
		if(binfile == null) {
			return null;
		} else {
			File f = new File(binfile);
			if(!f.exists())
				return null;
			
			int blksz = encrypted ? 258 : 256;
			int flen = (int)f.length();
			
			// For example, 516 bytes passes as two encrypted 258-byte blocks but fails in plain
			// mode, because 516 % 256 = 4. An empty file is also rejected.
			if(flen == 0 || (flen % blksz != 0)) {
				return null;
			}
			
			byte[] binData = null;
			FileInputStream fin = null;
			
			try {
				fin = new FileInputStream(binfile);
				binData = new byte[flen];
				fin.read(binData);
			} catch (IOException e) {
				UMLog.e("FWUpdate", "file failed to load: " + e);
				return null;
			} finally {
				if(fin != null) {
					try {
						fin.close();
					} catch (IOException e) {}
				}
			}
			
			return binData;
		}
	}

	/**
	 * Holds either the binary layout, from the byte[] constructor, or a command list, from the
	 * String[] one. The fields of the other form stay null.
	 */
	public class FMStruct {
		private byte[] block0;
		private byte[][] blocks;
		public int N = 0;
		public byte[] blockS;
		public byte[] blockN;
		public String[] commands;

		// Layout: 64-byte header, block 0 (256 bytes), N blocks of 2304 bytes, final 256-byte block
		public FMStruct(byte[] fmFile) {
			this.blockS = new byte[64];
			System.arraycopy(fmFile, 0, this.blockS, 0, 64);
			this.block0 = new byte[256];
			System.arraycopy(fmFile, 64, this.block0, 0, 256);
			this.blockN = new byte[256];
			System.arraycopy(fmFile, fmFile.length - 256, this.blockN, 0, 256);
			// For example, 64 + 256 + 2×2304 + 256 = 5184 bytes gives N = 4608 / 2304 = 2. Integer
			// division drops any partial block.
			this.N = (fmFile.length - 64 - 256 - 256) / 2304;
			System.out.println("N: " + this.N);
			this.blocks = new byte[this.N][2304];
			// 320 is the 64-byte header plus the 256-byte block 0.
			int tempOffset = 320;
			for (int i = 0; i < this.N; i++)
				System.arraycopy(fmFile, tempOffset + i * 2304,
						this.blocks[i], 0, 2304);
		}

		public FMStruct(String[] _commands) {
			this.commands = new String[_commands.length];
			for (int i = 0; i < _commands.length; i++)
				this.commands[i] = new String(_commands[i]);
		}

		public byte[] getBlock(int n) {
			// Indexing is 1-based for the middle blocks: 0 returns block0, and 1..N return
			// blocks[n-1]. blockN is reached only through its field, and n > N throws.
			if (n < 0)
				return null;
			if (n == 0)
				return this.block0;
			return this.blocks[(n - 1)];
		}
	}

}
