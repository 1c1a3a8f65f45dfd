/*
 * Wraps a native card-reader library: static native methods loaded from idr220s-jni do the device
 * work, and the public instance methods forward to them, returning their int status. For Type B
 * identity cards, a native call fills a fixed-size buffer, and only a status of 0x90 leads on to
 * parsing. The parsing checks the big-endian length headers, decodes the text block as UTF-16LE
 * fields into SecondIDInfo, and passes the photo bytes to Utils.decodeWlt. Type A calls pass
 * straight through with no translation of the status.
 */
package com.Evtator.iDR220SDK;

import android.graphics.Bitmap;

import com.pelderex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Reader {

	
	public final static String Version = "2.0";
	
	private static final String TAG = "Reader";
	private static final String male = "男";
	private static final String female = "女";
    /**
     * Indexed by the card's two-digit nation code minus one, so code 1 selects the first entry;
     * the trailing entries pad the table so higher codes still land inside it.
     */
    private static final String[] mStrNationList = new String[]{
    	"汉", 	"蒙古",   "回",    "藏",   "维吾尔", "苗", "彝", "壮",  "布依", 
    	"朝鲜",  "满",     "侗",    "瑶",    "白",    "土家", "哈尼", "哈萨克", "傣", 
    	"黎",   "傈僳",   "佤",    "畲",   "高山",  "拉祜", "水", "东乡", "纳西", 
    	"景颇",  "柯尔克孜", "土", "达斡尔", "仫佬",  "羌", "布朗", "撒拉", "毛南", 
    	"仡佬",  "锡伯",   "阿昌",  "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", 
    	"德昂",  "保安",   "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", 
    	"珞巴",  "基诺", "其他", "其他", "其他", "其他", "其他", "其他", "其他", 
        "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", 
        "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", 
        "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", "其他", 
        "其他", "其他", "其他", "芒人", "摩梭人", "革家人", "穿青人", "入籍", "其他族"
    };
    
    private static final int mPhotoWidth = 102;
    private static final int mPhotoHeight = 126;
    private static final int mPhotoWidthBytes = 308;
    /**
     * Minimum text block length, equal to the summed field widths in decodeBaseMsg:
     * 30+2+4+16+70+36+30+16+16 = 220 bytes.
     */
    private static final int mBaseMsgLength = 220;
	
    
    static {		
    	// Runs once when the class initializes, before any native method can be called; if the
    	// library is missing, class initialization fails with UnsatisfiedLinkError.
    	System.loadLibrary("idr220s-jni");
    }
    /**
     * Every native entry point is static, so every Reader instance drives the same native side and
     * the instances hold no per-object device state.
     */
    private static native int SerialOpenPort(String port);
    private static native int SerialClosePort();

    private static native int TypeBGetSAMStatus();
    private static native int TypeBGetSAMID(byte[] samid);
    
    private static native int getIDCardCID(byte[] snr);
    
    private static native int TypeBFindCard(byte[] inn);
    private static native int TypeBSelectCard(byte[] sn);
    private static native int TypeBReadCardNo(byte[] cardno);
    private static native int TypeBReadBaseMsg(byte[] retMsg);
    private static native int TypeBReadBaseFPMsg(byte[] retMsg);
    private static native int TypeBReadNewAppMsg(byte[] retMsg);
    
    private static native int TypeASearch(byte[] data);
    private static native int TypeAReadCID(byte[] snr);
    private static native int TypeAAuth(byte sectornr, byte mode, byte passmode, byte[] key, byte[] snr);
    private static native int TypeAReadBlock(byte sectorblockno, byte dataMode, byte[] pdata);
    private static native int TypeAWriteBlock(byte sectorblockno, byte datablocktype, byte[] pdata);
    private static native int TypeAReadBlockEncy(byte sectorblockno, byte datablocktype, byte group, byte[] pdata, byte[] snr);
    private static native int TypeAWriteBlockEncy(byte sectorblockno,byte flag0,byte flag1, byte[] pdata, byte[] snr);
    private static native int TypeABeepLed(byte beepTimes, byte ledTimes);
    
    
    public int openDevice(String name)
    {
    	return SerialOpenPort(name);
    }
    public int getIDCardCardID(byte[] snr)
    {
    	return getIDCardCID(snr);
    }
    
    public int closeDevice()
    {
    	return SerialClosePort();
    }
    
    /**
     * Inner non-static class, so it is created through an existing reader, as reader.new
     * SamIDInfo(); the same holds for SecondIDInfo and MoreAddrInfo.
     */
    public class SamIDInfo
    {
    	public String samID;
    }
    
    public int GetSamStaus()
    {
    	return TypeBGetSAMStatus();
    }
    
    /**
     * Reads 16 bytes laid out as two little-endian shorts and three 32-bit values. A non-0x90
     * status is returned unchanged, while success returns 0 rather than 0x90.
     */
    public int GetSamId(SamIDInfo samIDInfo)
    {
    	int ret = 0;
    	byte[] temp = new byte[16];
    	
    	ret = TypeBGetSAMID(temp);
    	if (ret != 0x90) {
			return ret;
		}
    	
		ByteBuffer buffer = ByteBuffer.wrap(temp);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		short[] sbuf = new short[2];
		int[] ibuf = new int[3];
		long[] lbuf = new long[3];
		
		sbuf[0]	= buffer.getShort();
		sbuf[1] = buffer.getShort();
		
		ibuf[0] = buffer.getInt();
		ibuf[1] = buffer.getInt();
		ibuf[2] = buffer.getInt();
		
		// treat the 32-bit fields as unsigned
		lbuf[0] = ibuf[0];
		if (lbuf[0] < 0)
		{		
			// Adding 2^32 maps a negative int back to its unsigned value, e.g. -1 becomes
			// 4294967295.
			lbuf[0] += 4294967296L;
		}
		
		lbuf[1] = ibuf[1];
		if (lbuf[1] < 0)
		{		
			lbuf[1] += 4294967296L;
		}
		
		lbuf[2] = ibuf[2];
		if (lbuf[2] < 0)
		{		
			lbuf[2] += 4294967296L;
		}
		
		// The width specifiers set minimum widths only, so a value wider than the field prints in
		// full rather than being truncated.
		samIDInfo.samID = String.format("%02d.%02d-%08d-%010d-%010d", 
				 sbuf[0], sbuf[1], lbuf[0],lbuf[1],lbuf[2]);
		
		return 0;
	}
    
	public int readCardNo(byte[] cardno)
	{
		return TypeBReadCardNo(cardno);
	}
	
	public int findIDCard(byte[] inn)
	{
		return TypeBFindCard(inn);
	}
	
	public int selectIDCard(byte[] sn)
	{
		return TypeBSelectCard(sn);
	}
	
	public class SecondIDInfo
	{
		public String  name;
		public String  gender;
		public String  folk;
		public String  birthday;
		public String  address;
		public String  id;
		public String  agency;
		public String  expireStart;
		public String  expireEnd;
		public Bitmap  photo;
		public int     fingerPrint;		
	}

	/**
	 * Fixed layout of nine UTF-16LE fields at byte offsets 0, 30, 32, 36, 52, 122, 158, 188 and
	 * 204. Each field is read at its width, and only name, address and agency have trailing spaces
	 * trimmed.
	 */
	private static void decodeBaseMsg(byte[] msg, SecondIDInfo sIDInfo)
	{
		int offset = 0;
		String tmpStr;
		
		try {
			tmpStr = new String(msg, offset, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}
		StringBuffer strBuffer = new StringBuffer(tmpStr);
		
		// strip trailing space padding
		if (strBuffer.length()>=15) {
			// The scan starts at the field's last character (index 14 of 15) and stops at the
			// first non-space. Because of i > 0, the first character is never removed, even when
			// it is a space.
			for (int i = 14; i > 0 && strBuffer.charAt(i)==' '; i--) {
				strBuffer.deleteCharAt(i);
			}
		}
		
		sIDInfo.name = strBuffer.toString();
		offset+=30;
		
		try {
			tmpStr = new String(msg, offset, 2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}				
		// Only the code '1' gives male; any other character, including an unexpected one, gives
		// female.
		if(tmpStr.charAt(0) == '1'){
			sIDInfo.gender = male;
		}
		else {
			sIDInfo.gender = female;
		}
		offset+=2;
		
		try {
			tmpStr = new String(msg, offset, 4, "UTF-16LE");		
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}
		// The two-character code is parsed as decimal, so a non-numeric code throws
		// NumberFormatException out to the caller; numbers outside the accepted range fall back to
		// the generic entry.
		int iNation = Integer.parseInt(tmpStr);
		if (iNation >= 1 && iNation < mStrNationList.length) {
			sIDInfo.folk = mStrNationList[iNation-1];
		}
		else {
			sIDInfo.folk = "其他";
		}
		offset+=4;
		
		try {
			tmpStr = new String(msg, offset, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}
		sIDInfo.birthday = tmpStr;
		offset+=16;
		
		try {
			tmpStr = new String(msg, offset, 70, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}
		strBuffer = new StringBuffer(tmpStr);
		if (strBuffer.length() >= 35) {
			for (int i = 34; i > 0 && strBuffer.charAt(i) == ' '; i--) {
				strBuffer.deleteCharAt(i);
			}
		}
		sIDInfo.address = strBuffer.toString();
		offset+=70;
		
		try {
			tmpStr = new String(msg, offset, 36, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}		
		sIDInfo.id = tmpStr;
		offset+=36;
		
		try {
			tmpStr = new String(msg, offset, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}
		strBuffer = new StringBuffer(tmpStr);
		if (strBuffer.length()>=15) {
			for (int i = 14; i > 0 && strBuffer.charAt(i)==' '; i--) {
				strBuffer.deleteCharAt(i);
			}
		}
		sIDInfo.agency = strBuffer.toString();
		offset+=30;
		
		try {
			tmpStr = new String(msg, offset, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}		
		sIDInfo.expireStart = tmpStr;
		offset+=16;
		
		try {
			tmpStr = new String(msg, offset, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			tmpStr = "";
			e.printStackTrace();
		}		
		sIDInfo.expireEnd = tmpStr;		
	}
	
	/**
	 * The native call fills 1300 bytes, laid out as two big-endian shorts (text length, then photo
	 * length) followed by the text block and the photo data.
	 */
	public int ReadBaseMsg(SecondIDInfo sIDInfo)
	{
		int ret = 0;
		byte[] temp = new byte[1300];		

		ret = TypeBReadBaseMsg(temp);
		if (ret != 0x90) {
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(temp);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		short mlen = buffer.getShort();
		short plen = buffer.getShort();
		
		// Rejects the data with -1 when the text is shorter than the fixed layout, the photo
		// length is negative, or the two blocks overrun the 1296 bytes after the header. For
		// example, mlen 256 plus plen 1024 is 1280, so it passes.
		if (mlen < mBaseMsgLength || plen < 0 || mlen + plen > buffer.remaining()) {
			return -1;
		}
		
		byte[] msg   = new byte[mlen];
		byte[] photo = new byte[plen];
		
		buffer.get(msg, 0, mlen);
		buffer.get(photo, 0, plen);

		decodeBaseMsg(msg, sIDInfo);
		
		sIDInfo.photo = Utils.decodeWlt(photo);
		// Zero marks that no fingerprint data came with this read.
		sIDInfo.fingerPrint = 0;
		
		return 0;
	}
	
	/**
	 * Same layout as ReadBaseMsg, with a third short giving the fingerprint length. The
	 * fingerprint bytes are copied straight into the caller's array, which must be non-null and at
	 * least flen long.
	 */
	public int ReadBaseFPMsg(SecondIDInfo sIDInfo, byte[] fingerPrint)
	{
		int ret = 0;
		byte[] temp = new byte[2330];

		ret = TypeBReadBaseFPMsg(temp);
		if (ret != 0x90) {
			return ret;
		}
			
		ByteBuffer buffer = ByteBuffer.wrap(temp);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		short  mlen = buffer.getShort();
		short  plen = buffer.getShort();
		short  flen = buffer.getShort();
		
		// Here 2324 bytes remain after the 6-byte header. For example, 256 + 1024 + 1024 = 2304
		// fits, so the read proceeds.
		if (mlen < mBaseMsgLength || plen < 0 || flen < 0
				|| mlen + plen + flen > buffer.remaining()
				|| fingerPrint == null || flen > fingerPrint.length) {
			return -1;
		}
		
		byte[] msg   = new byte[mlen];
		byte[] photo = new byte[plen];

		buffer.get(msg, 0, mlen);
		buffer.get(photo, 0, plen);
		buffer.get(fingerPrint, 0, flen);
		
		decodeBaseMsg(msg, sIDInfo);		
		sIDInfo.photo = Utils.decodeWlt(photo);
		// Holds the number of fingerprint bytes written into the caller's array, not the data
		// itself.
		sIDInfo.fingerPrint = flen;
		
		return 0;
	}
	
	public class MoreAddrInfo
	{
		public String    addr0;
		public String    addr1;
		public String    addr2;
		public String    addr3;		
	}
	
	/**
	 * Returns the number of addresses decoded, or the native status if it is not 0x90; because the
	 * count is capped at 4, it cannot be mistaken for 0x90 (144). Address fields at or beyond the
	 * count are left as they were.
	 */
	public int GetNewAppMsg(MoreAddrInfo mAddr)
	{
		int ret = 0;
		byte[] temp = new byte[300];

		ret = TypeBReadNewAppMsg(temp);
		if (ret != 0x90) {
			return ret;
		}
			
		ByteBuffer buffer = ByteBuffer.wrap(temp);
		buffer.order(ByteOrder.BIG_ENDIAN);	
		
		short len = buffer.getShort();
		// Each address takes 70 bytes after a 4-byte lead, e.g. len 144 gives num 2. A len below
		// 74 gives no address, and the result is capped at 4 because addrData holds 280 bytes.
		int num = (len - 4) / 70;
		byte[] addrData = new byte[280];
		
		// Always copies 280 bytes starting right after the 2-byte length, whatever len says; the
		// 300-byte buffer leaves room for this.
		buffer.get(addrData, 0, 280);
		if (num > addrData.length / 70) {
			num = addrData.length / 70;
		}
		
		String tmpStr;
		for (int i = 0; i < num; i++) {
			try {
				tmpStr = new String(addrData, 70*i, 70, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				tmpStr = "";
				e.printStackTrace();
			}
			StringBuffer strBuffer = new StringBuffer(tmpStr);
			if (strBuffer.length() >= 35) {
				// Trims trailing spaces from the 35-character address in the same way
				// decodeBaseMsg trims its address field.
				for (int j = 34; j > 0 && strBuffer.charAt(j) == ' '; j--) {
					strBuffer.deleteCharAt(j);
				}
			}
			switch (i) {
			case 0:
				mAddr.addr0 = strBuffer.toString();
				break;
			case 1:
				mAddr.addr1 = strBuffer.toString();
				break;
			case 2:
				mAddr.addr2 = strBuffer.toString();
				break;
			case 3:
				mAddr.addr3 = strBuffer.toString();
				break;
			default:
				break;
			}
		}
			
		return num;
	}

	/*ISO/IEC 14443 TYPE_A*/
	public int typeASearch(byte[] cardType) {
		return TypeASearch(cardType);
	}

	/**
	 * Like the other Type A wrappers, this returns the native status unchanged and leaves all
	 * interpretation of the results, and of the arrays the native code fills, to the caller.
	 */
	public int typeAReadCID(byte[] snr) {
		return TypeAReadCID(snr);
	}
	
	public int typeAAuth(byte sectornr, byte mode, byte passmode, byte[] key, byte[] snr) {
		return TypeAAuth(sectornr, mode, passmode, key, snr);
	}
	
	public int typeAReadBlock(byte sectorblockno, byte dataMode, byte[] pdata) {
		return TypeAReadBlock(sectorblockno, dataMode, pdata);
	}
	
	public int typeAWriteBlock(byte sectorblockno, byte datablocktype, byte[] pdata) {
		return TypeAWriteBlock(sectorblockno, datablocktype, pdata);
	}
	
	public int typeAReadBlockEncy(byte sectorblockno, byte datablocktype, byte group, byte[] pdata, byte[] snr) {
		return TypeAReadBlockEncy(sectorblockno, datablocktype, group, pdata, snr);
	}
	
	public int typeAWriteBlockEncy(byte sectorblockno, byte flag0, byte flag1, byte[] pdata, byte[] snr) {
		return TypeAWriteBlockEncy(sectorblockno, flag0, flag1, pdata, snr);
	}
	
	public int typeABeepLed(byte beepTimes, byte ledTimes) {
		return TypeABeepLed(beepTimes, ledTimes);
	}
}
