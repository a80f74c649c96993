/*
 * Reads the resource archive /data.pak. The archive has a 12-byte header of three big-endian ints
 * (total size, index size, file count), then an index of entries, each a 4-byte size followed by
 * name bytes and separated by 0x0d, then the file bodies back to back. initPakInfo builds the
 * static pakInfo index without loading any data. A Pack built with isLoad looks itself up in
 * pakInfo as a nested archive and loads its body into data. Lookups by name go through getIndex,
 * and the load methods slice data by offStart and fileSize; getBytes also LZSS-decompresses packed
 * entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Pack{
	/**
	 * Index of the whole archive; it must exist before any Pack is built with isLoad.
	 */
	static Pack pakInfo = null;
	private byte[][] fileNameByte;		//文件名称
	private int[] fileSize;				//每个文件的大小
	/**
	 * Offsets are relative to the start of the body, each the running sum of the earlier sizes.
	 */
	public int[] offStart;				//每个文件在PAK文件中的偏移量
	private byte[] data = null;			//PAK中的所有数据
	private int infoBytes;				//头信息大小
	private int fileCount;				//文件个数
	private int size;					//整个PAK文件的大小
	private static final int HEAD_SIZE = 12;
	//文件标识
	public static final byte[] F_PACK_MAGIC = { 0x0A, 0x0B, 0x0C, 0x21 };
	/**
	 * The same first three bytes with this fourth byte marks a stored entry, which getBytes
	 * returns unchanged.
	 */
	public static final byte[] F_NOPACK_MAGIC = { 0x0A, 0x0B, 0x0C, 0x2E };
	
	public static void  initPakInfo()
	{
		// With isLoad false, data stays null, so this instance serves getIndex and offsets only.
		pakInfo = new Pack("/data.pak",false);
	}
	
	public InputStream getInputStream(String FileName){
		try
		{
			return new ByteArrayInputStream(getBytes(FileName));
		}catch(Exception e)
		{
			// A failed lookup, e.g. an unknown name, yields null instead of an exception.
			return null;
		}
	}
	/**
	 * 创建PAK类
	 * @param PackName	PAK文件的名称
	 * @param isLoad	是否需要把PAK数据读入内存中
	 */
	public Pack(String PackName,boolean isLoad){

		try {
			int pIndex;
			int skip = 0;
			if(isLoad)
			{
				pIndex = pakInfo.getIndex(PackName);
				// Worked example: entry offset 500 in an outer archive with a 200-byte index gives
				// skip = 12 + 200 + 500.
				skip = HEAD_SIZE + pakInfo.infoBytes + pakInfo.offStart[pIndex];
			}
			// Both kinds of Pack read /data.pak; PackName only selects the offset.
			DataInputStream packFile = new DataInputStream("o".getClass().getResourceAsStream("/data.pak"));
				packFile.skip(skip);
				byte[] b1 = new byte[4];
				packFile.readFully(b1);
				size = byteToInt(b1);
				packFile.readFully(b1);
				infoBytes = byteToInt(b1);
				packFile.readFully(b1);
				fileCount = byteToInt(b1);
				byte[] b = new byte[infoBytes];
				packFile.readFully(b);
				fileNameByte = new byte[fileCount][];
				offStart = new int[fileCount];
				fileSize = new int[fileCount];
				int begin = 0;
				int n = 0;
				int f_offstart = 0;
				int fl = 0;
				// Runs to b.length inclusive, so a final entry without a trailing 0x0d is still
				// parsed; pieces of 4 bytes or fewer are skipped.
				for(int i = 0; i <= b.length; i++){
					if(i == b.length || b[i] == 0x0d){
						if((i - begin - 4)  > 0)
						{
							fileSize[n] = (b[begin + 0] & 0xff) << 24 | (b[begin + 1] & 0xff) << 16 | (b[begin + 2] & 0xff) << 8 | b[begin + 3] & 0xff;
							offStart[n] = f_offstart;
							f_offstart += fileSize[n];
							fl = (i - begin - 4);
							fileNameByte[n] = new byte[fl];
							for(int j = 0; j < fl; j++)fileNameByte[n][j] = b[begin + 4 + j];
							begin = i + 1;
							n++;
						}
					}
				}
				if(isLoad)
				{
					// Only the bodies are kept, which matches the body-relative offStart values.
					data = new byte[size - infoBytes - HEAD_SIZE];
					packFile.readFully(data);
				}
			packFile.close();
			System.gc();
		} catch (IOException e) {}
	}
	
	private int byteToInt(byte[] b)
	{
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
	}
	
	/**
	 * 把PAK包的内容读入成图片
	 * @param ImageName	图片名称
	 * @return Image 图片
	 */
	public Image loadImage(String ImageName){
        Image img = null;
		int index = getIndex(ImageName);
		if(index == -1) return null;
		try{
        	// Returns null for unknown names or undecodable data.
        	img = Image.createImage(data, offStart[index], fileSize[index]);
		}catch(Exception e){}
	
        return img;
    }
	
	/**
	 * 把PAK包的内容读入成图片
	 * @param ImageName	图片名称
	 * @param bImgTrans 是否替换掉图片的调色板
	 * @return Image 图片
	 */
	public Image loadImage(String ImageName, boolean bImgTrans){
        Image img = null;
		int index = getIndex(ImageName);
		if(index == -1) return null;
		try{
			byte[] imgData = new byte[fileSize[index]];
	        System.arraycopy(data,offStart[index],imgData,0,imgData.length);
	        
	        if(bImgTrans){
	        	String[] sPLTE = {"50","4c","54","45"}; //PLTE的ASCII
	        	String ImagePltName = ImageName + "_plt";
	        	int indexPlt = getIndex(ImagePltName);
	            byte[] imgPltData = new byte[fileSize[indexPlt]];
	            System.arraycopy(data,offStart[indexPlt],imgPltData,0,imgPltData.length);
	            
	            int cnt = 0;
				for(int i = 0; i < imgData.length - 3; i++){
					for(int j = 0; j < 4; j++){
						// Each tag byte is compared as a hex string; cnt must reach 4 at one
						// position, and it is reset for the next position.
						if(Integer.toHexString(imgData[i+j]).equals(sPLTE[j])){
							cnt++;
						}
					}
					//找到PLTE再替换掉原有调色板信息
					if(cnt >= 4){
						int m = i + 4;
						for(int n = 0; n < imgPltData.length; n++){
							imgData[m+n] = imgPltData[n];
						}
						break;
					}
					cnt = 0;
				}
	        }

        	img = Image.createImage(imgData, 0, fileSize[index]);
		}catch(Exception e){}
	
        return img;
    }

	public String loadString(String FileName){
		int index = getIndex(FileName);
		// Needs a known name; an index of -1 makes this array access throw.
		int off = offStart[index];
		int len = fileSize[index];
		return toUTF(data,off,len);
	}
	/**
	 * Decodes UTF-8 of 1 to 3 bytes by lead bits, e.g. E4 B8 AD gives 0x4000 + 0xE00 + 0x2D =
	 * 0x4E2D.
	 */
	public static String toUTF(byte[] serverData,int off,int len){
		char[] infoStr = new char[len*2];
		int i = 0;
		int charCount = 0;
		char ch;
		for(; i < len;){
			try{
				if((serverData[i+off]&0x80)!=0){
					if((serverData[i+off]&0x20) != 0){
						ch = (char) ((serverData[i+off]&0xf) << 12);
						ch += (((char)(serverData[i+off+1]&0x3f)) << 6);
						ch += serverData[i+off+2]&0x3f;
						i += 3;
					}else {
						ch = (char) ((serverData[i+off]&0x1f) << 6);
						ch += serverData[i+off+1]&0x3f;
						i += 2;
					}
				}else {
					ch = (char) serverData[i+off];
					i++;
				}
				infoStr[charCount++] = ch;
			}catch(Exception e){
				// A sequence cut off at the end of the data ends the text.
				break;
			}
		}
		// The first decoded character is always left out, so the input must decode to at least one
		// character.
		return new String(infoStr,1,charCount - 1);
	}
	/**
	 * 把PAK包中的文件内容读在到byte数组中
	 * @param FileName 文件名称
	 * @return byte[] 存放文件内容的byte数组
	 */
	public byte[] getBytes(String FileName){
        	int index = getIndex(FileName);
			// Needs a known name, as in loadString.
			byte[] b = new byte[fileSize[index]];

			System.arraycopy(data,offStart[index],b,0,b.length);
			
			int bad=0; 
			ByteArrayInputStream in = new ByteArrayInputStream(b);
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			
			try {
				byte[] magic=new byte[4]; 
				in.read(magic);
				// Checks magic bytes 2 to 0 first; byte 3 then chooses between packed, stored and
				// no magic. Only packed entries are replaced by their decompressed bytes.
				for (int i = 2; i>= 0;i--) 
					if (magic[i]!=F_PACK_MAGIC[i]) {
						bad=1; 
					}
				
				if(bad==0) {
					if (magic[3]!=F_PACK_MAGIC[3]) { 
						if (magic[3]==F_NOPACK_MAGIC[3]) {
							bad=2; 
						} else {
							bad=1;
						}
					}
				}
				if(bad==0){ 
					uncompress(in,out,0,1);
					b = out.toByteArray();
				} 
			} catch (Exception e) {}
			
			return b;
    }

	/**
	 * 在文件列表中寻找当前文件的索引
	 * @param FileName	文件名称
	 * @return 文件在列表中的索引
	 */
	public int getIndex(String FileName){
		if(FileName == null) return -1;
		byte[] b = FileName.getBytes();
		for(int i =0;i< offStart.length;i++){
			if(compareFileName(i,b))return i;
		}
		System.out.println(FileName + " not found");
		return -1;
	}
	
	/**
	 * 比较两个文件名称是否相同
	 * @param index		当前文件在列表中的索引
	 * @param f			新文件名称
	 * @return boolean	是否匹配
	 */
	private boolean compareFileName(int index,byte[] f){
		// The query's first byte is not compared: "/a.png" matches a stored "a.png".
		if(fileNameByte[index].length != f.length -1) return false;
		for(int i=1;i< f.length;i++)
			if(fileNameByte[index][i-1] != f[i])return false;
		return true;
	}
	//////////////////////////////////////////////////以下为解压的算法///////////////////////////////////////////////////
	public final int uncompress(ByteArrayInputStream in, ByteArrayOutputStream out, int bufi, int s) {   
		int N = 4096, F = 18, THRESHOLD = 2;   
			int state = 0;   
			int c = 0;
			 int flags = 0, i = 0, j = 0, k = 0, r = 0, size = 0;   
			byte[] text_buf = new byte[N + F -1];   
			if (state == 0) {   
				// Writing starts at 4078 in a zero-filled ring.
				r = N - F;   
				flags = 0;   
			}   
			while (true) {   
				if (state == 2 && k <= j) {   
					c = text_buf[((i + k) & (N - 1))];   
					text_buf[r++] = (byte) c;
					out.write((byte) c);   
					bufi++;   
					r &= (N - 1);   
					k++;   
					size++;
					continue;   
				}   
				flags >>>= 1;   
				if ((flags & 256) == 0) {   
					if ((c= in.read()) == -1) {
						break;   
					}   
					// Bit 8 stays set for eight shifts, so a new flag byte is read after eight
					// items.
					flags = c | 0xFF00;           /* uses higher byte cleverly */   
				}           /* to count eight */   
				if ((flags & 1) == 1) {   
					if ((c = in.read()) == -1) {
						break;   
					}   
					text_buf[r++] = (byte) c;      
					r &= (N - 1);   
					out.write((byte) c);   
					bufi++;   
					size++;   
					state = 1;   
				} else {          
					if ((i = in.read()) == -1 || (j = in.read()) == -1) {
						break;   
					}   
					// Worked example: i = 0x34, j = 0x52 give position 0x534 and j = 4, and k =
					// 0..4 copies 5 bytes.
					i |= ((j & 0xF0) << 4);   
					j = (j & 0x0F) + THRESHOLD;   
					k = 0;   
					state = 2;   
				}   
			}   
			if (size == 0) {
				return -1;
			} else {
				return size;
			}        
		}

    /**
     * Fills the shared crcTable with the reflected CRC-32 table; call it before updateCRC.
     */
    public void imageRGBConvertInit() {
        int c;
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
                crcTable[n] = c;
            }
        }
    }

	/**
	 * CRC-32 over len bytes from off, starting from all ones and inverted at the end.
	 */
	public int updateCRC(byte[] data,int off,int len)
	{
		int   c   =   0xFFFFFFFF;
		for   (int n   =   0;   n   <   len;   n++)
		{
			c   =   crcTable[(c   ^   data[off+n])   &   0xFF]   ^   (c   >>>   8);
		}
		return  ~c;
	}

static int[]   crcTable   =   new   int[256];

}
