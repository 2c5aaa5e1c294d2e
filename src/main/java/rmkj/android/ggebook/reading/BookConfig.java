/*
 * Holds shared reading constants: a fixed cover width and height, plus record-type and
 * document-type enums.
 */
package rmkj.android.ggebook.reading;

public class BookConfig {

	public static final int COVER_WIDTH = 180;
	public static final int COVER_HEIGHT = 260;
	
	public static enum RECORD_TYPE{
		 
		CONSUME,
		RECHARE
	}
 
	 
	public static enum DOC_TYPE{
		PDF,
		TEXT,
		EPUB
	}
}
