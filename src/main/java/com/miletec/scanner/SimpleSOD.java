/*
 * Runs a line-based text command protocol over a pair of byte streams. recycleSOD wraps them in a
 * writer and a buffered reader, and it must run before any request. Each request method writes a
 * command, flushes, then reads reply lines ended by '\r' until its own end condition. transmitCMD
 * returns one line, or for a fixed set of commands a multi-line body ended by '.'. writeJSonQuery
 * collects a '{' block ended by '.', patching empty values so the text parses as JSON. Each
 * request locks the writer, and close nulls all three streams so later requests throw "sod
 * closed".
 */
package com.miletec.scanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.concurrent.TimeoutException;

public class SimpleSOD 
{
	private static final boolean trace = false;
	private static final boolean onlyLogger = false;
	private static final String TAG = "SOD";
	
	private static final int COMMRAW = 1;
	
	public static interface OnCommLogListener
	{
		public void onCommLog(int direction, String data);
	}
	
	private OutputStreamWriter _out = null;
	private BufferedReader _in = null;
	private InputStreamReader _inReader = null;
	
	private OnCommLogListener _commLogListener = null;
	/**
	 * One line buffer reused by every readLine call from this instance; it is only passed in from
	 * inside the synchronized(_out) blocks.
	 */
	private StringBuilder _tmpReadBuffer = new StringBuilder();
	
	public static SimpleSOD createSOD()
	{
		return new SimpleSOD();
	}
	
	private SimpleSOD()
	{
		
	}
	
	public void setLogListener(final OnCommLogListener l)
	{
		// the listener is ignored
	}
	
	public void recycleSOD(OutputStream out, InputStream in)
	{
		_out = new OutputStreamWriter(out);
		_inReader = new InputStreamReader(in);
		// The 256-char buffer backs the mark/reset that readLine uses to peek one char past '\n'.
		_in = new BufferedReader(_inReader, 256);
	}

	public String writeSingleLineCommand(String msg) throws IOException
	{
		String result = null;
		
		if ( _out == null ){
			throw new IOException("sod closed");
		}
		
		try
		{
			synchronized(_out)
			{
				///send request
				_out.write(msg);
				_out.flush();
				
				String cmdEchoLine = readLine(_tmpReadBuffer, _in);
				
				// For this command the echo line is dropped and '*nop\r' is resent until a reply
				// is exactly '+'. After any other reply, one more line is read with a 500 ms
				// timeout, and a timeout is only printed.
				if ( msg.startsWith("*rstodo") )
				{
					while(true)
					{
						_out.write("*nop\r");
						_out.flush();
						
						cmdEchoLine = readLine(_tmpReadBuffer, _in);
						
						if ( cmdEchoLine.equals("+") ){
							return cmdEchoLine;
						}
						else
						{
							try {
								readLine(_tmpReadBuffer, _in, 500);
							}
							catch(TimeoutException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				
				result = cmdEchoLine;
			}
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Throwable e)
		{
			// Wraps non-IO failures so callers only handle IOException.
			throw new IOException(e);
		}
		
		return result;
	}

	/**
	 * Each stream is closed in its own try, so one failing close does not skip the others, and
	 * each field is nulled regardless; a later request then sees _out == null.
	 */
	public void close()
	{
		try{ 
			_out.close(); 
		} catch(Exception e) { }
		finally
		{
			_out = null;
		}
		
		try{ 
			_in.close(); 
		} catch(Exception e) { }
		finally
		{
			_in = null;
		}
		
		try{ 
			_inReader.close(); 
		} catch(Exception e) { }
		finally
		{
			_inReader = null;
		}
	}
	
	/**
	 * Reads chars until '\r' and returns them without terminators. A '\n' is dropped, and a '\n'
	 * followed directly by '\r' ends the line after consuming both, so "OK\n\r" gives "OK".
	 * Returns null only when the stream ended before any char was kept; an empty line ended by
	 * '\r' yields "".
	 */
	public static String readLine(StringBuilder sb, Reader reader) throws IOException
	{
		sb.setLength(0);
		int c=0;

		while ( (c=reader.read()) != -1 ) {
			char ch = (char)c;
			if ( ch == '\r' ){
				break;
			}
			else {
				if ( ch == '\n' ) {
					reader.mark(1);
					c = reader.read();

					if ( c == '\r' ){
						reader.mark(0);
						break;
					}

					reader.reset();
				}
				else {
					sb.append(ch);
				}
			}
		}

		if ( sb.length()==0 && c==-1 ){
			return null;
		}

		return sb.toString();
	}

	/**
	 * Keeps the same line rules, but polls reader.ready() in a loop and throws TimeoutException
	 * when no char has been appended for timeoutMills ms. The timer restarts on each appended
	 * char, so only silence triggers it: with 500, a device sending one char every 100 ms never
	 * times out.
	 */
	public static String readLine(StringBuilder sb, Reader reader, int timeoutMills) throws IOException, TimeoutException
	{
		sb.setLength(0);
		int c = 0;

		long lastCharAppendedTime = System.currentTimeMillis();
		while ( true ) {
			if ( !reader.ready() ){
				if ( (System.currentTimeMillis()-lastCharAppendedTime) >= timeoutMills ){
					throw new TimeoutException("after receive ["+sb.toString()+"]");
				}
				else {
					continue;
				}
			}

			c = reader.read();

			if ( c==-1 ){
				break;
			}

			char ch = (char)c;
			if ( ch == '\r' ){
				break;
			}
			else {
				if ( ch == '\n' ) {
					reader.mark(1);
					c = reader.read();
					if ( c == '\r' ){
						reader.mark(0);
						break;
					}

					//candidate for timeout check
					if ( (System.currentTimeMillis()-lastCharAppendedTime) > timeoutMills ){
						throw new TimeoutException("after receive ["+sb.toString()+"]");
					}

					reader.reset();
				}
				else {
					lastCharAppendedTime = System.currentTimeMillis();
					sb.append(ch);
				}
			}
		}

		if ( sb.length()==0 && c==-1 ){
			return null;
		}

		return sb.toString();
	}
	
	public String transmitCMD(String msg) throws IOException
	{
		if ( _out == null ){
			throw new IOException("sod closed");
		}
		
		final StringBuilder readBuffer = new StringBuilder();
		
		String reply = null;
		
		try
		{
			///cut the starting '*'
			if ( msg.startsWith("**") ){
				msg = msg.substring(1);
			}
			
			// Example: "**msgs" has been sent as "*msgs", so the multi-line check below sees the
			// single-star form.
			synchronized(_out)
			{
				///send request
				_out.write(msg);
				_out.flush();
				
				// These commands reply with several lines ended by a lone '.', while every other
				// command gets exactly one reply line. Lines are joined with "\r\n", with none
				// after the last.
				if ( msg.startsWith("*jnote") || msg.trim().equals("*mph chk") || msg.trim().equals("*mphd chk") ||
					 msg.trim().equals("*mphd regs") || msg.trim().equals("*mphx chk") || msg.trim().equals("*mphx regs") ||
					 msg.trim().equals("*msgs")
				)
				{
					String s;
					int p = 0;
					boolean jnote = false;
					while(true)
					{
						s = readLine(_tmpReadBuffer, _in);
						
						// A null line means the stream ended, and whatever was collected is
						// returned.
						if ( s==null ){
							break;
						}
						
						if ( s.equals(".")){
							break;
						}
						else {
							// Only the first line is inspected: a '-' prefix returns that line
							// alone, and a '{' prefix turns on empty-value patching for the rest
							// of the reply.
							if ( p == 0 )
							{
								if ( s.startsWith("-") ){
									return s;
								}
								else if ( s.startsWith("{") ){
									jnote = true;
								}
							}
							else {
								readBuffer.append("\r\n");
							}
							
							if (jnote) 
							{
								// Gives a bare key an empty string value: 'a:' becomes 'a:""' and
								// 'a:,' becomes 'a:"",', each with an extra "\r\n".
								if ( s.endsWith(":") ){
									s += "\"\"\r\n";
								}
								else if ( s.endsWith(":,") ) {
									s = s.substring(0, s.length()-1);
									s += "\"\",\r\n";
								}
							}
							
							p++;
							
							readBuffer.append(s);
						} //else
					}///while
				}//startWith(*jnote)
				else
				{
					// If the stream has ended, readLine returns null and append adds the text
					// "null".
					readBuffer.append(readLine(_tmpReadBuffer, _in));
				}
				
				reply = readBuffer.toString();
			}///synchonized
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new IOException(e);
		}
		finally
		{
			readBuffer.setLength(0);
		}
		
		return reply;
	}

	public String writeJSonQuery(String msg) throws IOException
	{

		String reply = null;
		
		if ( _out == null ){
			throw new IOException("sod closed");
		}

		final StringBuilder readBuffer = new StringBuilder();

		try
		{
			synchronized(_out)
			{
				_out.write(msg);
				_out.flush();
				
				//receive json string
				reply = readLine(_tmpReadBuffer, _in);
				
				// A first line starting with '-' is the device's negative reply and yields null;
				// any other first line not starting with '{' is a protocol error.
				if ( reply.startsWith("-") ){
					return null;
				}
				else if ( !reply.startsWith("{") ) {
					throw new IOException("protocol not match ("+msg+"-> "+reply+"/"+reply.length());
				}
				
				readBuffer.setLength(0);
				readBuffer.append(reply);
				readBuffer.append("\r\n");
			
				///json 마지막 라인 확인
				while(true)
				{
					// 마지막 라인인지 검사
					if ( reply.endsWith("}") )
					{
						// After a line ending in '}', the next line decides: exactly '.' ends the
						// reply, and anything else is kept and checked in turn. Example: '{',
						// '"a":1', '}', '.' gives those three lines, each followed by "\r\n", plus
						// one more "\r\n".
						reply = readLine(_tmpReadBuffer, _in);
						if ( reply.equals(".") ){
							readBuffer.append("\r\n");
							reply = readBuffer.toString();
							break;
						}
						else {
							readBuffer.append(reply);
							readBuffer.append("\r\n");
						}
					}
					// ':' 로 끝나는 라인 --> "" append
					else 
					{
						reply = readLine(_tmpReadBuffer, _in);
						
						// Patches empty values as transmitCMD does, but adds no extra line break:
						// 'a:' is stored as 'a:""'.
						if ( reply.endsWith(":") )
						{
							readBuffer.append(reply);
							readBuffer.append("\"\"");
							readBuffer.append("\r\n");
						}
						else if ( reply.endsWith(":,") ) {
							readBuffer.append(reply.substring(0, reply.length()-1));
							readBuffer.append("\"\",");
							readBuffer.append("\r\n");
						}
						else 
						{
							readBuffer.append(reply);
							readBuffer.append("\r\n");
						}
					} ///else
				}///while
			}
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new IOException(e);
		}
		finally
		{
			readBuffer.setLength(0);
		}
		
		return reply;
	}
}
