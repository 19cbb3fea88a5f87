/*
 * Loads the interface text from the first bundled resource it finds, trying ISO-8859-1, UTF-8,
 * UTF-16, UTF-16BE and UTF-16LE files in that order. It reads the whole file and splits it into
 * the requested number of trimmed lines, returning null when no file exists or reading fails.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LanguageLoader {

	public LanguageLoader() {
	}

	public String[] ReadLangFile(int lines) {
		try {
			InputStream in;
			StringBuffer str;
			int temp;
			Class src=this.getClass();
			InputStreamReader inst;
			in=src.getResourceAsStream("/iso-8859-1.txt");
			if (in!=null){
				str=new StringBuffer();
				inst=new InputStreamReader(in,"ISO8859_1");
			} else {
				in=src.getResourceAsStream("/utf8.txt");
				if (in!=null){
					str=new StringBuffer();
					inst=new InputStreamReader(in,"UTF8");
				} else {
					in=src.getResourceAsStream("/utf16.txt");
					if (in!=null){
						str=new StringBuffer();
						inst=new InputStreamReader(in,"UTF16");
					} else {
						in=src.getResourceAsStream("/utf16be.txt");
						if (in!=null){
							str=new StringBuffer();
							inst=new InputStreamReader(in,"UnicodeBigUnmarked");
						} else {
							in=src.getResourceAsStream("/utf16le.txt");
							if (in!=null){
								str=new StringBuffer();
								inst=new InputStreamReader(in,"UnicodeLittleUnmarked");
							} else {
								System.err.println("Missing language file!");
								return null;
							}
						}
					}
				}
			}

			// Reads one char at a time until end of stream, so the whole file is held in memory.
			while ((temp=inst.read())!=-1) {
				str.append((char)temp);
			}
			in.close();

			String[] ret=new String[lines];
			int prev=0;
			String all=str.toString();
			int i;
			// Each entry runs from the previous newline to the next one, and trim strips the
			// leading newline and any carriage return. With fewer than lines-1 newlines, indexOf
			// returns -1 and substring throws, which the IOException handler does not catch.
			for (i=0;i<(lines-1);i++) {
				ret[i]=all.substring(prev, all.indexOf("\n", prev+1)).trim();
				prev=all.indexOf("\n", prev+1);
			}
			// The last entry takes the rest of the file.
			ret[i]=all.substring(prev).trim();
			// Echoes the first two entries to the error stream, which requires lines of at least
			// 2.
			System.err.println(new StringBuffer("-").append(ret[0]).append("-").toString());
			System.err.println(new StringBuffer("-").append(ret[1]).append("-").toString());
			return ret;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
