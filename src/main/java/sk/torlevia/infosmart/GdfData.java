/*
 * Holds a sign's binary data file and reads screens and text programs out of it. fromBin takes the
 * bytes, which carry width and height at offsets 60 and 61. A table of 30 little-endian 16-bit
 * program offsets starts at byte 0, and a table of 16-bit screen addresses starts at byte 62.
 * getDispData copies a screen's packed pixels, renderScreen draws them as dots, and getTextSummary
 * walks a program to join its screens' texts, which getTextList caches until the next fromBin. The
 * online flag picks the dot colours and gates getDispData, and every method that touches state
 * synchronizes on the instance.
 */
package sk.torlevia.infosmart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class GdfData {

	private byte data[]=null;
	public int width=0;
	public int height=0;
	private Paint mPaintOn= new Paint();
	private Paint mPaintOff= new Paint();
	private Paint mPaintBackOff= new Paint();

	private Bitmap bitmap=null;
	private Canvas canvas=null;
	
	private String lastText=null;

	private boolean dispOnline=false;
	/**
	 * Number of program slots, whose offsets fill bytes 0 to 59.
	 */
	private static final int MAX_TEXTS = 30;
	ArrayList<String> textList=null;

	public GdfData() {
		mPaintOn.setColor(Color.rgb(128,0,0));
		mPaintOff.setColor(Color.LTGRAY);
		mPaintBackOff.setColor(Color.WHITE);

		mPaintOn.setStrokeWidth(0);
		mPaintOff.setStrokeWidth(0);
		mPaintBackOff.setStrokeWidth(0);
	}
	
	public synchronized void setOnline(boolean online) {
		dispOnline=online;
	}
	
	public synchronized boolean getOnline() {
		return dispOnline;
	}
	
	/**
	 * return GDF data
	 * @return byte[]
	 */
	public synchronized byte[] getData() {
		return data;
	}
	
	/**
	 * get program line start offset
	 * @param pos
	 * @return
	 */
	public synchronized int prgGetStart(int pos) {
		 // Slot 2 reads bytes 4 and 5, low byte first, so 34 12 gives 0x1234. getShort is signed,
		 // so offsets above 32767 come back negative. A result of 0 means no program.
		 if ((data!=null)&&(pos>=0)&&(pos<MAX_TEXTS)&&(pos*2+2<=data.length)) {
			 ByteBuffer bb=ByteBuffer.wrap(data,pos*2,2);
			 bb.order(ByteOrder.LITTLE_ENDIAN);
			 return bb.getShort();
		 }
		 return 0;
	}
	
	/**
	 * get screen address for screen
	 * @param pos
	 * @return
	 */
	synchronized int dispGetAddr(int pos) {
		if (data!=null) {
			// Screen 0 is read from bytes 62 and 63, and screen 3 from bytes 68 and 69.
			pos=pos*2+62;
			if (pos>=0 && pos <= data.length-2) {
				ByteBuffer bb=ByteBuffer.wrap(data,pos,2);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				return bb.getShort();
			}
		}
		return 0;
	}
	
	/**
	 * parse data from bin file, and store it in memory
	 * @param data
	 */
	public synchronized void fromBin(byte [] data) {
		// Keeps the caller's array itself and drops the cached textList, which follows the data.
		this.data=data;
		textList=null;
		if (data!=null && data.length>61) {
			width=data[60];
			height=data[61];
		} else {
			width=0;
			height=0;
		}
	}

	synchronized Bitmap getLastBitmap() {
		return bitmap;
	}
	
	synchronized String getLastText(){
		return lastText;
	}

	/**
	 * reverse bit order for image bytes
	 * @param x
	 * @return
	 */
	public static byte reverseBitOrder(byte x) {
		// Mirrors the eight bits, so 0x01 becomes 0x80 and 0x06 becomes 0x60. Only the low bit of
		// x is taken each round, so the sign extension of x>>=1 does not change the result.
		byte y = 0;
		for (int position = 0; position < 8; position++) {
			y<<=1;
			y|=(x&1);
			x>>=1;
		}
		return y;
	}
	
	public static void doRotate180(byte xdata[],int offset, int len) {
		// Reverses the byte order of the range and mirrors each byte, which turns a packed bitmap
		// end to end. With len 3, bytes 0 and 2 are swapped and mirrored, and the middle byte,
		// where both indices meet, is mirrored exactly once.
		int len_half = (len+1)/2;
		for (int i=0;i<len_half;i++) {
			byte tmp1=reverseBitOrder(xdata[offset+i]);
			xdata[offset+i]=reverseBitOrder(xdata[offset+len-1-i]);
			xdata[offset+len-1-i]=tmp1;
		}
	}

	/**
	 * get raw binary data for screen.
	 * @param pos - screen number
	 * @param outdata - buffer for data
	 * @param offset - start offset
	 * @return
	 */
	synchronized int getDispData(int pos, byte outdata[], int offset) {
		if (data==null) return 0;
	    if (dispOnline) { 
	        // One bit per dot, with rows padded to whole bytes: width 20 and height 7 give 3 bytes
	        // per row and 21 bytes in all.
	        int len=height*((width+7)/8);
	        // The byte at the screen address is skipped; pixels start right after it.
	        int addr=dispGetAddr(pos)+1;
	        // -1 reports a buffer that is too small or a screen that runs past the data; 0 means
	        // there is no data or the sign is offline.
	        if (outdata.length-offset<len) return -1;
	        if (len<0 || offset<0 || addr<0 || addr+len>data.length) return -1;
	        for (int y=0;y<len;y++) {
	          outdata[y+offset]=data[addr+y];
	        }
	        return len;
	    }
		return 0;
	}
	
	synchronized Bitmap renderScreen(int pos, Bitmap bitmapIn) {
		short bits;
		if (data==null) return null;
		if (width<=0 || height<=0) return null;
		// Each dot takes a 10-pixel square and is drawn as a circle of radius 5 centred in it.
		int pSize=10;
		int addr=dispGetAddr(pos)+1;
		Bitmap bm=Bitmap.createBitmap(width*pSize, height*pSize, Bitmap.Config.RGB_565);
		canvas=new Canvas();
		canvas.setBitmap(bm);
		canvas.drawRect(0,0, width*pSize, height*pSize, mPaintBackOff);
		// Overwrites the constructor's colours on every render, so the online flag at render time
		// decides the look.
		if (dispOnline) {
			mPaintOn.setColor(Color.rgb(255,32,32));
			mPaintOff.setColor(Color.rgb(220,200,200));
		} else {
			mPaintOn.setColor(Color.rgb(90, 90, 90));
			mPaintOff.setColor(Color.rgb(210, 210, 210));
		}
		// Rows are padded to whole bytes, as in getDispData; bits past the width fall off the bitmap.
		for (int y=0;y<height;y++) {
			for (int x=0;x<(width+7)/8;x++) {
				int idx=addr+x+(width+7)/8*y;
				if (pos<0 || idx<0 || idx>=data.length) bits=0;
				else bits=data[idx];
				for (int b=0;b<8;b++) {
					// Lowest bit first, so bit 0 of each byte is the leftmost of its eight dots.
					boolean lit=((bits&1)!=0);
					bits>>=1;
					canvas.drawCircle((x*8+b)*pSize+5, y*pSize+5,5, lit ? mPaintOn:mPaintOff);
				}
			}
		}
		// Kept for getLastBitmap; each call draws into a freshly allocated bitmap.
		bitmap=bm;
		return bm;
	}
	

	public synchronized String getTextSummary(int pos) {
		if (data==null) return "[null]";
		String res="";
		
		int pStart=prgGetStart(pos);
		if (pStart==0) return "[no text]";
		
		// A program is a list of 3-byte records (command, screen, time), read for at most 100
		// records. 0x09 ends it, 0x01 appends that screen's text, and any other command returns an
		// error string.
		for (int i=0;i<100;i++) {
			if (pStart<0 || i*3+pStart+2>=data.length) {
				return "[prg.error]:"+pStart+"+"+i;
			}
			int cmd=(data[i*3+pStart]&255);
			int dispPos=(data[i*3+pStart+1]&255);
			int time=(data[i*3+pStart+2]&255);
			
			switch (cmd) {
				
			case 0x09: // end
				if (res.equals("")) res="[no text]";
				return res;
				
			case 0x01: // print text
				int dispAddr=dispGetAddr(dispPos);
				if (dispAddr<0 || dispAddr>=data.length) dispAddr=0;
				// The first byte at a screen address counts the bytes before its text, so a screen
				// at 200 that starts with 21 has its text from byte 222.
				int txtStart=data[dispAddr]+dispAddr+1;
				int len=16;
				if (txtStart<0 || txtStart>data.length) {
					txtStart=0;
					len=0;
				}
				// Text is at most 16 ASCII bytes, cut at the first zero or at the end of the data.
				for(int j=0;j<16;j++) {
					if (txtStart+j<0||txtStart+j>=data.length||data[txtStart+j]==0) {
						len=j;
						break;
					}
				}
				// Joins texts with one space, so two print records give for example "SALE TODAY".
				if (i>0) res=res+" ";
				String text=new String(data,txtStart,len, asciiCharset).trim();
				res=res+text;
				break;
					
			default:
				res="[prg.error]:"+cmd+"@"+pStart+"+"+i+":"+cmd+":"+dispPos+":"+time;
				return res;
			}
		}
		return res;
	}
	
	private static Charset asciiCharset = Charset.forName("US-ASCII");

	/**
	 * Built once for the data; later calls return the same list until fromBin takes new data.
	 */
	public synchronized ArrayList<String> getTextList() {
		if (textList!=null) return textList;
		textList = new ArrayList<String>();
		for(int i=0;i<MAX_TEXTS;i++) {
			// An entry whose summary throws is skipped, so the list can hold fewer than 30 lines;
			// each line is prefixed with its slot number.
			try {
				String str=i+": "+getTextSummary(i);
				textList.add(str);
				Log.w("InfoSmart", "adding("+i+"): "+str);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return textList;
	}
	

}
