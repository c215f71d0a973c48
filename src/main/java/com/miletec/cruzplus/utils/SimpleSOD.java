/*
 * Drives a line-based request/reply exchange over a pair of byte streams. A command string is
 * written, then reply lines ending in a carriage return are read back. recycleSOD must attach the
 * streams before any write, and close detaches them, after which writes throw "sod closed". Both
 * write methods hold the writer's lock for the whole write-and-read, which also serialises use of
 * the shared read buffer. The static readLine variants split the lines: one blocks, the other
 * polls and gives up after a gap with no new character.
 */
package com.miletec.cruzplus.utils;

import com.miletec.cruzplus.serv.CommHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.concurrent.TimeoutException;

public class SimpleSOD {

	private static final String TAG = "SOD"; 
	private static final boolean trace = false;
	private static final boolean onlyLogger = false;
	private static final int COMMRAW = 1;
	
	private OutputStreamWriter _out = null;
	private BufferedReader _in = null;	
	private InputStreamReader _inReader = null;
	private CommHandler.OnCommLogListener _commLogListener = null;
	/**
	 * Scratch buffer reused by every readLine call from this instance; its content is overwritten
	 * on each read.
	 */
	StringBuffer _tmpReadBuffer = new StringBuffer();

	/**
	 * Instances are created only through createSOD.
	 */
	private SimpleSOD() {

	}
	
	public static SimpleSOD createSOD() {
		return new SimpleSOD();
	}
	
	/**
	 * Replaces any previous writer and readers without closing them; the 256-char BufferedReader
	 * provides the mark/reset support readLine needs.
	 */
	public void recycleSOD(OutputStream out, InputStream in) {
		_out = new OutputStreamWriter(out);
		_inReader = new InputStreamReader(in);
		_in = new BufferedReader( _inReader, 256 );
	}
	
	public String writeSingleLineCommand(String cmd) throws IOException {
		if ( _out == null )
			throw new IOException("sod closed");		
		
		try {
			synchronized (_out) {
				_out.write(cmd);
				_out.flush();
				final String rtn = readLine( _tmpReadBuffer, _in);
				
				// For *rstodo the first reply line is read but not returned; the result is the "+"
				// reply from the loop.
				if ( cmd.startsWith("*rstodo") ) {
					// keep sending *nop until the device answers "+"
					while (true) {						
						_out.write("*nop\r");
						_out.flush();
						String tmp = readLine( _tmpReadBuffer,  _in);
						// At end of stream tmp is null, so equals throws, and the loop ends with a
						// wrapped IOException.
						if (tmp.equals("+") ) {
							return tmp;
						}

						// After any reply other than "+", one more line is awaited for up to 500
						// ms and discarded; a timeout is only printed before the next *nop is
						// sent.
						try {
							readLine( _tmpReadBuffer,  _in, 500);
						} catch (TimeoutException e) {
							e.printStackTrace();
						}
					}
					
				} else {
					return rtn;
				} 
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			// Runtime errors such as NullPointerException are wrapped, so callers see only
			// IOException.
			throw new IOException(e);
		} 
	}
	
	
	
	/**
	 * Each close is tried on its own, and every field is nulled even if close fails, so close can
	 * be called repeatedly.
	 */
	public void close() {		
		try {
			_out.close();
		} catch (Exception e) {
		} finally {
			_out = null;
		}
		
		try {
			_in.close();
		} catch (Exception e) {
		} finally {
			_in = null;
		}
		
		try {
			_inReader.close();
		} catch (Exception e) {
		} finally {
			_inReader = null;
		}
	} 

	/**
	 * Reads up to a carriage return or end of stream. A lone line feed is dropped, and LF followed
	 * by CR also ends the line, so "ab\n\r" and "a\nb\r" both give "ab". Returns null only at end
	 * of stream with nothing read; partial text before end of stream is returned.
	 */
	public static String readLine(StringBuffer tmpBuffer, Reader stream)
			throws IOException {
		tmpBuffer.setLength(0);
		int c = 0;
		while (true) {
			c = stream.read();
			if (c == -1)
				break;

			if (c == '\r' ) 
				break;
			
			if ( ((char)c) == '\n' ) {
				// mark/reset peeks at the character after a line feed and pushes it back when it
				// is not a carriage return, so the stream must support mark.
				stream.mark(1);
				int next = stream.read();
				if ( next == '\r' ) {
					stream.mark(0);
					break;	
				} else {
					stream.reset();
					continue;
				}
			}
			
			tmpBuffer.append((char) c);			
		}

		if ((tmpBuffer.length() == 0) && (c == -1)) /* EOF */
			return null;
		return tmpBuffer.toString();
	}

	/**
	 * Polls ready() in a busy loop instead of blocking, and the timeout counts from the last
	 * appended character: with timeout 500, one character every 400 ms never times out.
	 */
	public static String readLine(StringBuffer tmpBuffer, Reader stream, int timeout)
			throws IOException, TimeoutException {
		tmpBuffer.setLength(0);

		int c = 0;
		long lastCharAppendedTime = System.currentTimeMillis();
		while (true) {
			if ( stream.ready() == false ) {
				if ( System.currentTimeMillis() - lastCharAppendedTime >= timeout )
					throw new TimeoutException("after receive ["+tmpBuffer.toString()+"]");
				
				continue;
			}
			
			c = stream.read();
			if (c == -1)
				break;

			if (c == '\r' ) 
				break;
			
			if ( ((char)c) == '\n' ) {
				stream.mark(1);
				int next = stream.read();
				if ( next == '\r' ) {
					stream.mark(0);
					break;
				} else {
					if ( System.currentTimeMillis() - lastCharAppendedTime > timeout )
						throw new TimeoutException("after receive ["+tmpBuffer.toString()+"]");
					
					stream.reset();
					continue;
				}
			}
			
			tmpBuffer.append((char) c); 			
			lastCharAppendedTime = System.currentTimeMillis();
		}
		
		if ( (tmpBuffer.length() == 0) && ( c == -1) ) /* EOF */
			return null;

		return tmpBuffer.toString();
	}
	
	public String writeJSonQuery(String cmd) throws IOException {
		if ( _out == null )
			throw new IOException("sod closed");

		
		StringBuffer sb = new StringBuffer();
		try {
			synchronized (_out) {
				_out.write(cmd);
				_out.flush();
				
				String tmp = readLine( _tmpReadBuffer, _in );
				// A reply starting with "-" means no result and yields null; any other first line
				// must start with "{".
				if ( tmp.startsWith("-") ) {
					return null;
				}
				
				if ( tmp.startsWith("{") == false ) {
					throw new IOException("protocol not match ("+cmd+"-> "+tmp+"/"+tmp.length());
				}
				
				sb.setLength(0);
				sb.append(tmp).append("\r\n");
				// Lines are copied until a line that is exactly "." is read right after a line
				// ending in "}"; that "." is replaced by a blank line.
				while(true) {
					if ( tmp.endsWith("}") ) {
						tmp = readLine( _tmpReadBuffer,  _in );
						if ( tmp.equals(".") ) {
							sb.append("\r\n");
							break;
						} else {
							sb.append(tmp).append("\r\n");
						}
						
						continue;
					}
					
					tmp = readLine( _tmpReadBuffer,  _in );
					// A field with no value gets an empty string literal, so "name:" becomes
					// name:"" and "name:," becomes name:"",.
					if ( tmp.endsWith(":") ) {
						sb.append(tmp).append("\"\"").append("\r\n");
						continue;
					}
					
					if ( tmp.endsWith(":,") ) {
						sb.append(tmp.substring(0, tmp.length()-1) ).append("\"\",").append("\r\n");
						continue;
					}
					
					sb.append(tmp).append("\r\n");
				}
				
				return sb.toString(); 
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			sb.setLength(0);
		}
	} 
	
	public void setLogListener(CommHandler.OnCommLogListener listener) {
	}

}
