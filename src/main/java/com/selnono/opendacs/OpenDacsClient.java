package com.selnono.opendacs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * OpenDacsClient class implements the interface to the OpenDacsServer.
 */

public class OpenDacsClient
{
  //-----------------------------------------
  // OpenDacsClient instance variables
  // -----------------------------------------

  private static final String WINDOWBOX ="=========================================================";
  private static final String COPYRIGHT ="\n(C) Copyright 2005 Example Corp, 1 Example Street, Example City. All Rights Reserved.";
  private static final String VERSION   ="1.0, June 16 2006";
  
  private boolean debug = false;
  private boolean m_isInitialized = false;
  private String m_hostName = "localhost";     // server name or ip address
  private int    m_port     = 8088;            // server port

  private InetAddress m_hostAddress;    // InetAddress resolved by InetAddress.getByName(m_hostName)
  private StatusInfo  m_statusInfo = new StatusInfo();
  private int m_userCount;
  private boolean m_connectionPersistent;
  
  // -----------------------------------------
  // Socket/IO Information
  // -----------------------------------------

  private boolean m_isConnectionOk = true;
  private Socket m_sock;
  private BufferedInputStream m_inputStream;
  private OutputStream m_outputStream;
  /**
   * Holds one response. Bytes beyond 16384 are dropped.
   */
  private byte m_buffer[] = new byte[16384];    // large enough for complete response msg
  /**
   * Consumed by readResponse, which decodes m_buffer from 0 up to this offset.
   */
  private int  m_lastOffset = 0;                // set by socketRecv() with buffer end pos
  
  private WrapperLog m_logger = new WrapperLog();

  /**
   * Default false: each command then gets its own connection. With true the socket stays open
   * across commands, and socketRecv returns each reply once it has arrived.
   */
  public void setConnectionPersistent(boolean set) { m_connectionPersistent = set; }

  // -----------------------------------------
  // OpenDacsClient methods
  // ----------------------------------------
  
  /**
   * Initialize the client
   * @param hostName comma separated list of hosts
   * @param port
   * @return
   */
  private String[] m_hosts = null;
  private int m_nbrCurrentHost = 0;
  public boolean init(String hostName,int port)
  {
    System.err.println(WINDOWBOX);
    System.err.println(COPYRIGHT);
    System.err.print("Example Corp Java OpenDacsClient version "+VERSION+"\n");
    m_port = port;
    // "a,b" gives ["a","b"]. Spaces around names are not trimmed.
    m_hosts = hostName.split(",");
    
    m_nbrCurrentHost = 0;
    // Hosts are tried in list order and the first that connects wins. m_nbrCurrentHost is left at
    // its index, or at the list length if none connected.
    for(; m_nbrCurrentHost<m_hosts.length; m_nbrCurrentHost++)
    {
      m_hostName = m_hosts[m_nbrCurrentHost];
      if(trySocketConnection())
        break;
    }
    
    // A failed attempt sets m_sock to null, so a null socket here means every host failed.
    if (m_sock == null || (m_sock != null && !m_sock.isConnected()))
    {
      m_statusInfo.setStatusInfo(-1, "Unable to open connection to OpenDacsServer: \n\t\t"+hostName+" on port "+port, null);
      m_logger.log(this, m_statusInfo.getText(), null);
      return false;
    }
    System.err.print("Connecting to "+m_hostName);
    if (!m_hostName.equals(m_hostAddress.getHostAddress()))
      System.err.print(" at "+m_hostAddress);
    System.err.print(" on port "+m_port+"\n");
    m_logger.log(this, "Opening connection...", null);
    if(debug)
      m_logger.log(this, "Connection open, reading handshake message", null);
    
    // Now negotiate with the server
    String initCmd = "GET command=daemonStatus\r\n\r\n";
    if (sendCommand(initCmd))
    {
      readResponse("init");
    }

    // init returns true whenever a socket opened, whatever the daemonStatus code.
    if (m_statusInfo.getCode()==0) 
    {
      m_logger.log(this, "Connection initialized", null);
      m_isInitialized = true;
    }
    else
    {
      // the client stays usable even when the daemon status check fails
      m_logger.log(this, "DaemonStatus failed! "+m_statusInfo.getText(), null);
      m_isInitialized = true;
      m_isConnectionOk = true;
    }
    System.err.println(WINDOWBOX);
    return m_isInitialized;
  }//end of init
  
  /**
   * OpenDacsClient.java, login
   * @param userid, application, position
   * @return true or false
   */
  private final String m_closure = Long.toString(System.currentTimeMillis());
  
  /**
   * m_closure is the creation time in milliseconds and stays fixed for the instance, so every
   * command from one client carries the same closure.
   */
  public boolean login(String userid, String position, String application)
  {
    String logCmd = ("GET command=login&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"&"+
        "usage=always\r\n\r\n");
    if (sendCommand(logCmd))
    {
      readResponse("login");
    }
  
    // The result comes from the status code, not from readResponse's return value. Code 0 is set
    // only after a 200 header and a SUCCESS: line; a failed send leaves the nonzero code from
    // socketSend or socketRecv.
    return (m_statusInfo.getCode()==0);
  }//end of login
  
  /**
   * OpenDacsClient.java, login
   * @param userid, application, position, domain
   * @return true or false
   */
  public boolean login(String userid, String position, String application, String domain)
  {
    String logCmd = ("GET command=login&"+
            "user="+encodeValue(userid)+"&"+
            "domain="+encodeValue(domain)+"&"+
            "position="+encodeValue(position)+"&"+
            "application="+encodeValue(application)+"&"+
            "closure="+m_closure+"&"+
            "usage=always\r\n\r\n");
    if (sendCommand(logCmd))
    {
      readResponse("login");
    }

    return (m_statusInfo.getCode()==0);
  }//end of login
  
  /**
   * OpenDacsClient.java, verify
   * @param userid, application, position, exchange, pecode, item
   * @return true or false
   */
  public boolean verify(String userid, String position, String application, String exchange, String listPeCodes, String item)
  {
    String peinfo = "";
    if(listPeCodes.length()> 0)
    {
      // Commas become '+': "64,62" is sent as pecodes=64+62. An empty list leaves the pecodes
      // parameter out, and a null list throws NullPointerException.
      String peCodes = encodeValue(listPeCodes).replaceAll(",", "+");
      peinfo = "&pecodes="+peCodes;
    }
    // '=' is percent-encoded along with encodeValue's characters: "EUR=" becomes "EUR%3D".
    String symbol = encodeValue(item.replaceAll("=", "%3D"));
    
    String verifyCmd = ("GET command=subscriptionTest&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"&"+
        "service="+encodeValue(exchange)+
        peinfo+"&"+
        "item="+symbol+"\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("verifySubscription");
    }
    return (m_statusInfo.getCode()==0);
  }//end of verify()
  
  /**
   * OpenDacsClient.java, verify
   * @param userid, application, position, exchange, pecode, item, domain
   * @return true or false
   */
  public boolean verify(String userid, String position, String application, String exchange, String listPeCodes, String item, String domain)
  {
    String peinfo = "";
    if(listPeCodes.length()> 0)
    {
      String peCodes = encodeValue(listPeCodes).replaceAll(",", "+");
      peinfo = "&pecodes="+peCodes;
    }
    String symbol = encodeValue(item.replaceAll("=", "%3D"));

    String verifyCmd = ("GET command=subscriptionTest&"+
        "user="+encodeValue(userid)+"&"+
        "domain="+encodeValue(domain)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"&"+
        "service="+encodeValue(exchange)+
        peinfo+"&"+
        "item="+symbol+"\r\n\r\n");

    if (sendCommand(verifyCmd))
    {
      readResponse("verifySubscription");
    }
    return (m_statusInfo.getCode()==0);
  }//end of verify()
  
  /**
   * OpenDacsClient.java, verifyLock
   * @param userid, application, position, exchange, dacslock, item
   * @return true or false
   */
  public boolean verifyLock(String userid, String position, String application, String exchange, String dacsLock, String item)
  {
    
    
    String symbol = encodeValue(item.replaceAll("=", "%3D"));
    
    String verifyCmd = ("GET command=subscriptionTest&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"&"+
        "service="+encodeValue(exchange)+"&"+
        "lock="+encodeValue(dacsLock)+"&"+
        "item="+symbol+"\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("verifySubscription");
    }
    return (m_statusInfo.getCode()==0);
  }//end of verifyLock()
  
  /**
   * OpenDacsClient.java, verifyLock
   * @param userid, application, position, exchange, dacslock, item, domain
   * @return true or false
   */
  public boolean verifyLock(String userid, String position, String application, String exchange, String dacsLock, String item, String domain)
  {
    String symbol = encodeValue(item.replaceAll("=", "%3D"));
    
    String verifyCmd = ("GET command=subscriptionTest&"+
        "user="+encodeValue(userid)+"&"+
        "domain="+encodeValue(domain)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"&"+
        "service="+encodeValue(exchange)+"&"+
        "lock="+encodeValue(dacsLock)+"&"+
        "item="+symbol+"\r\n\r\n");

    if (sendCommand(verifyCmd))
    {
      readResponse("verifySubscription");
    }
    return (m_statusInfo.getCode()==0);
  }//end of verifyLock()
  
  /**
   * OpenDacsClient.java, verifyPublication
   * @param userid, application, position, exchange, pecode, item
   * @return true or false
   */
  public boolean verifyPublication(String userid, String position, String application, String exchange, String listPeCodes,  String item)
  {
    String peinfo = "";
    if(listPeCodes.length() > 0)
    {
      String peCodes = encodeValue(listPeCodes).replaceAll(",", "+");
      peinfo = "&pecodes="+peCodes;
    }
    
    String symbol = encodeValue(item.replaceAll("=", "%3D"));
    
    String verifyCmd = ("GET command=publicationTest&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"&"+
        "service="+encodeValue(exchange)+
        peinfo+"&"+
        "item="+symbol+"&"+
        "usage=always\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("verifyPublication");
    }
    return (m_statusInfo.getCode()==0);
  }//end of verifyPublication
  
  /**
   * OpenDacsClient.java, verifyPublication
   * @param userid, application, position, exchange, pecode, item, domain
   * @return true or false
   */
  public boolean verifyPublication(String userid, String position, String application, String exchange, String listPeCodes,  String item,String domain)
  {
    String peinfo = "";
    if(listPeCodes.length() > 0)
    {
      String peCodes = encodeValue(listPeCodes).replaceAll(",", "+");
      peinfo = "&pecodes="+peCodes;
    }
    String symbol = encodeValue(item.replaceAll("=", "%3D"));
    String verifyCmd = ("GET command=publicationTest&"+
        "user="+encodeValue(userid)+"&"+
        "domain="+encodeValue(domain)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"&"+
        "service="+encodeValue(exchange)+
        peinfo+"&"+
        "item="+symbol+"&"+
        "usage=always\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("verifyPublication");
    }
    return (m_statusInfo.getCode()==0);
  }//end of verifyPublication
  
  /**
   * OpenDacsClient.java, repermission, userid, application, position
   * @param userid, application, position
   * @return true or false
   */
  public boolean repermission(String userid, String position, String application)
  {
    String verifyCmd = ("GET command=repermissionTest&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("repermission");
    }
    return (m_statusInfo.getCode()==0);
  }
  
  /**
   * OpenDacsClient.java, repermission, userid, application, position, domain
   * @param userid, application, position, domain
   * @return true or false
   */
  public boolean repermission(String userid, String position, String application, String domain)
  {
    String verifyCmd = ("GET command=repermissionTest&"+
            "user="+encodeValue(userid)+"&"+
            "domain="+encodeValue(domain)+"&"+
            "position="+encodeValue(position)+"&"+
            "application="+encodeValue(application)+"&"+
            "closure="+m_closure+"\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("repermission");
    }
    return (m_statusInfo.getCode()==0);
  }
  
  /**
   * OpenDacsClient.java, repermissionReset, userid, application, position
   * @param userid, application, position
   * @return true or false
   */
  public boolean repermissionReset(String userid, String position, String application)
  {
    String verifyCmd = ("GET command=repermissionReset&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("repermissionReset");
    }
    return (m_statusInfo.getCode()==0);
  }
  
  /**
   * OpenDacsClient.java, repermissionReset, userid, application, position, domain
   * @param userid, application, position, domain
   * @return true or false
   */
  public boolean repermissionReset(String userid, String position, String application, String domain)
  {
    String verifyCmd = ("GET command=repermissionReset&"+
            "user="+encodeValue(userid)+"&"+
            "domain="+encodeValue(domain)+"&"+
            "position="+encodeValue(position)+"&"+
            "application="+encodeValue(application)+"&"+
            "closure="+m_closure+"\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("repermissionReset");
    }
    return (m_statusInfo.getCode()==0);
  }
  
  /**
   * OpenDacsClient.java, logout
   * @param userid, application, position
   * @return true or false
   */
  public boolean logout(String userid, String position, String application)
  {
    String logCmd = ("GET command=logout&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure="+m_closure+"\r\n\r\n");

    if (sendCommand(logCmd))
    {
      readResponse("logout");
    }
    
    return (m_statusInfo.getCode()==0);
  }//end of logout
  
  /**
   * OpenDacsClient.java, logout
   * @param userid, application, position, domain
   * @return true or false
   */
  public boolean logout(String userid, String position, String application, String domain)
  {
    String logCmd = ("GET command=logout&"+
            "user="+encodeValue(userid)+"&"+
            "domain="+encodeValue(domain)+"&"+
            "position="+encodeValue(position)+"&"+
            "application="+encodeValue(application)+"&"+
            "closure="+m_closure+"\r\n\r\n");

    if (sendCommand(logCmd))
    {
      readResponse("logout");
    }
    return (m_statusInfo.getCode()==0);
  }//end of logout
  
  /**
   * OpenDacsClient.java, forceLogout
   * @param userid, application, position
   * @return true or false
   */
  public boolean forceLogout(String userid, String position, String application)
  {
    // The literal ADMIN replaces this client's closure.
    String logCmd = ("GET command=logout&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "closure=ADMIN\r\n\r\n");
    
    if (sendCommand(logCmd))
    {
      readResponse("logout");
    }
    
    return (m_statusInfo.getCode()==0);
  }//end of forceLogout
  
  /**
   * OpenDacsClient.java, forceLogout
   * @param userid, application, position, domain
   * @return true or false
   */
  public boolean forceLogout(String userid, String position, String application, String domain)
  {
    String logCmd = ("GET command=logout&"+
            "user="+encodeValue(userid)+"&"+
            "domain="+encodeValue(domain)+"&"+
            "position="+encodeValue(position)+"&"+
            "application="+encodeValue(application)+"&"+
            "closure=ADMIN\r\n\r\n");

    if (sendCommand(logCmd))
    {
      readResponse("logout");
    }
    return (m_statusInfo.getCode()==0);
  }//end of forceLogout
  
  /**
   * OpenDacsClient.java, status
   * @return true or false
   */
  public boolean queryStatus()
  {
    String logCmd = ("GET command=status\r\n\r\n");

    if (sendCommand(logCmd))
    {
      readResponse("queryStatus");
    }
    
    return (m_statusInfo.getCode()==0);
  }//end of status
  
  /**
   * OpenDacsClient.java, makeDacsLock
   * @param exchange, peCodes
   * @return true or false
   */
  public boolean makeDacsLock(String exchange, String listPeCodes)
  {    
    String peCodes = "";
    if(listPeCodes.length() > 0)
    {
      peCodes = encodeValue(listPeCodes).replaceAll(",", "+");
    }
    // Unlike verify, the peCodes parameter is always sent, with an empty value when the list is
    // empty.
    String logCmd = ("GET command=makeDacsLock&service="+encodeValue(exchange)+"&peCodes="+peCodes+"\r\n\r\n");

    if (sendCommand(logCmd))
    {
      readResponse("makeDacsLock");
    }
    
    return (m_statusInfo.getCode()==0);
  }//end of makeDacsLock
  
  /**
   * OpenDacsClient.java, setDacsDisable
   * @param userid, application, position, disabled
   * @return true or false
   */
  public boolean setDacsDisable(String userid, String position, String appid, boolean disabled)
  {
    // This command carries no closure.
    String setCmd =   ("GET command=set&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(appid)+"&"+
        "dacs=");
    if (disabled)
      setCmd += ("disable");
    else
      setCmd += ("enable");
    setCmd +=("\r\n\r\n");
    if (sendCommand(setCmd))
    {
      readResponse("Set DACS");
    }
    return (m_statusInfo.getCode()==0);
  }//end of setDacsDisable
  
  /**
   * OpenDacsClient.java, setVerboseLogging
   * @param userid, application, position, verbose
   * @return true or false
   */
  public boolean setVerboseLogging(String userid, String position, String appid, boolean verbose)
  {
    String setCmd =   ("GET command=set&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(appid)+"&"+
        "verbose="+((verbose)?"true":"false")+"\r\n\r\n");
    
    if (sendCommand(setCmd))
      readResponse("Set Verbose");
    
    return (m_statusInfo.getCode()==0);
  }//end of setVerboseLogging
  
  /**
   * OpenDacsClient.java, contentList
   * @param userid, application, position, exchange
   * @return true or false
   */
  public boolean contentList(String userid, String position, String application, String exchange)
  {
    String verifyCmd = ("GET command=contentList&"+
        "user="+encodeValue(userid)+"&"+
        "position="+encodeValue(position)+"&"+
        "application="+encodeValue(application)+"&"+
        "service="+encodeValue(exchange)+"\r\n\r\n");
    
    if (sendCommand(verifyCmd))
    {
      readResponse("ContentList");
    }
    
    return (m_statusInfo.getCode()==0);
  }//end of contentList
  
  /**
   * OpenDacsClient.java, contentList
   * @param userid, application, position, exchange, domain
   * @return true or false
   */
  public boolean contentList(String userid, String position, String application, String exchange, String domain)
  {
    String verifyCmd = ("GET command=contentList&"+
            "user="+encodeValue(userid)+"&"+
            "domain="+encodeValue(domain)+"&"+
            "position="+encodeValue(position)+"&"+
            "application="+encodeValue(application)+"&"+
            "service="+encodeValue(exchange)+"\r\n\r\n");

    if (sendCommand(verifyCmd))
    {
      readResponse("ContentList");
    }
    return (m_statusInfo.getCode()==0);
  }//end of contentList
  
  /**
   * OpenDacsClient.java, shutdown
   */
  public void shutdown()
  {
    // Exceptions while closing are ignored, and the completion message is logged regardless.
    try
    {
      if ( m_sock!=null && m_sock.isConnected() )
      {
        m_inputStream.close();
        m_outputStream.close();
        m_sock.close();
        m_sock = null;
      }
    }
    catch(Exception ex)
    {
      
    }    
    m_logger.log(this, "Client shutdown complete.", null);
  }//end of shutdown
  
  private String m_request = "";
  private String m_respText = "";
  private String[] m_respLines = null;
  
  public StatusInfo  getStatusInfo()  { return m_statusInfo; }
  public String      getRequestMsg()  { return m_request;   }
  public String[]    getResponseMsgLines()  { return m_respLines;  }
  public String      getResponseText(){ return m_respText;  }
  public boolean     isConnected()    { return m_isConnectionOk;   }
  
  //-----------------------------------------------------------------------------------
  // Implementation Methods
  //-----------------------------------------------------------------------------------
  
  /**
   * OpenDacsClient.java, reconnect
   * @return true or false
   */
  
  protected boolean reconnect()
  {
    // Reconnecting is refused until init has completed its first exchange.
    if ( !m_isInitialized ){
      return false; 
      }

    try
    {
      // close socket and set to null if any
      if ( m_sock!=null && m_sock.isConnected() )
      {
        m_inputStream.close();
        m_outputStream.close();
        m_sock.close();
        m_sock = null;
      }
    }catch(Exception ex)
    {
      m_statusInfo.setStatusInfo(-2, "Socket error "+ex.getCause()+" "+ex.getLocalizedMessage()+" during connect", ex);
      m_logger.log(this, m_statusInfo.getExceptionText(), null);
    }
    
    // The host used last is retried first. Only if that fails is the whole list walked from the
    // start, so that host is tried twice.
    if(!trySocketConnection())
    {
      //try another host
      m_nbrCurrentHost = 0;
      for(; m_nbrCurrentHost<m_hosts.length; m_nbrCurrentHost++)
      {
        m_hostName = m_hosts[m_nbrCurrentHost];
        // After a total failure m_hostName names the last host, which the next reconnect tries first.
        if(trySocketConnection())
          break;
      }
      if (m_sock == null || (m_sock != null && !m_sock.isConnected()))
      {
        m_statusInfo.setStatusInfo(-1, "Tried all connection and failed to connect. \n", null);
        m_logger.log(this, m_statusInfo.getText(), null);
        return false;
      }
      else
        return true;
    }
    return true;
    
  }//end of reconnect

  /**
   * OpenDacsClient.java, trySocketConnection
   * @return true or false
   */
  protected boolean trySocketConnection()
  {
    // Cleared first so that a successful connect leaves code 0.
    m_statusInfo.clearStatusInfo();
    // Catch order matters: ConnectException and UnknownHostException are IOExceptions and must
    // precede the general catch. Codes: -1 refused, -2 unknown host, -3 other I/O error.
    try
    {
      // An unresolvable name fails here, before any socket is made. The resolved address is shown
      // only in the connect message in init.
      m_hostAddress = InetAddress.getByName(m_hostName);
      m_sock = new Socket(m_hostName, m_port);
      m_inputStream = new BufferedInputStream(m_sock.getInputStream());
      m_outputStream = m_sock.getOutputStream();
    }
    catch (ConnectException e)
    {
      m_statusInfo.setStatusInfo(-1, "Unable to open connection to server: \n\t\t"+m_hostName+" on port "+m_port,e);
      m_logger.log(this, m_statusInfo.getText(), null);
      m_sock = null;
      return false;
    }
    catch (UnknownHostException e)
    {
      m_statusInfo.setStatusInfo(-2, "Unknown host: \n\t\t"+m_hostName,e);
      m_logger.log(this, m_statusInfo.getText(),e);
      m_sock = null;
      return false;
    }
    catch (IOException e)
    {
      m_statusInfo.setStatusInfo(-3, "IO Exception: \n\t\t", e);
      m_logger.log (this,m_statusInfo.getText(), e);
      m_sock = null;
      return false; 
    }
    
    return true;
  }//end of trySocketConnecton
  
  /**
   * OpenDacsClient.java, encodeValue
   * Percent-encodes the characters that would end a parameter or the request, so that a value is
   * sent as one parameter: "R&D" becomes "R%26D". Other characters go out unchanged.
   * @param value
   * @return the value as it goes into a command
   */
  private static String encodeValue(String value)
  {
    return String.valueOf(value).replace("&", "%26").replace("\r", "%0D").replace("\n", "%0A");
  }

  /**
   * OpenDacsClient.java, sendCommand
   * @param logCmd
   * @return true or false
   */
  public boolean sendCommand(String logCmd)
  {
    // isConnected() reports this flag, not the socket state. It goes false only after all three
    // passes fail, and the next command resets it.
    m_isConnectionOk = true;
    
    //retry 3 times to do logCmd request ops
    for(int i=0; i<3; i++)
    {
      if(socketSend(logCmd))
      {
        if(socketRecv())
        {
          return true;
        }
      }
      
      try
      {
        m_logger.log(this, "Connection failed, will try again ...", null);
        Thread.sleep(250);
      }
      catch(InterruptedException ex)
      {
      }
    }
    
    //could not re-connect
    m_logger.log(this, "Send/recv failed and could not reconnect.", null);
    m_isConnectionOk = false;

    return false;
  }

  /**
   * OpenDacsClient.java, socketSend
   * @param logCmd
   * @return true or false
   */
  private boolean socketSend(String logCmd)
  {
    // Without persistence, each attempt opens a fresh connection here, and readResponse closes it
    // after a successful reply. During init m_isInitialized is still false, so reconnect returns
    // at once and the connection opened by init carries the daemonStatus command.
    if(!m_connectionPersistent)
      reconnect();
    m_request = logCmd;
    // Response fields and status are cleared before every attempt, so a failed attempt cannot
    // leave an earlier reply visible.
    m_respLines = null;
    m_respText = "";
    m_statusInfo.clearStatusInfo();
    
    // m_sock is null when it was closed after a reply or when the last connect attempt failed.
    if ( m_sock == null )
    {
      m_statusInfo.setStatusInfo(-3, "socket not initialized", null);
      return false;
    }
    
    try
    {
      m_outputStream.write(logCmd.getBytes());
      m_outputStream.flush();
      
      if(debug)
      {
        m_logger.log(this,logCmd, null);
      }
    }
    catch (Exception e)
    {
      m_statusInfo.setStatusInfo(-2, "Socket error "+e.getCause()+" "+e.getClass().getName()+" during write", e);
      m_logger.log(this,m_statusInfo.getExceptionText(), e);
    }

    return (m_statusInfo.getCode()==0);
  }//end of socketSend
  
  /**
   * OpenDacsClient.java, socketRecv
   * @return true or false
   */
  private boolean socketRecv()
  {
    if ( m_sock == null )
    {
      m_statusInfo.setStatusInfo(-3, "socket not initialized", null);
      return false;
    }
    
    m_lastOffset = 0;
    int nbrLoops = 0;
    try
    {
      // Reading stops once the reply has arrived (no more bytes available), at end of stream or
      // after twenty reads, whichever comes first. Reaching twenty reads counts as success with
      // whatever bytes have arrived.
      for(nbrLoops=0; nbrLoops<20; nbrLoops++) // at most twenty reads
      {
        // Once the 16384-byte buffer is full, the requested length is zero and read returns 0, so
        // the remaining passes add nothing. Bytes beyond the buffer are never read.
        int bytesRead = m_inputStream.read(m_buffer, m_lastOffset, m_buffer.length-m_lastOffset);
        // End of stream before any byte means no response at all. End of stream after data is the
        // normal finish.
        if(bytesRead<0 && m_lastOffset==0)
        {
          m_statusInfo.setStatusInfo(-1, "Read response failed", null);
          return false;
        }
        if(bytesRead<0)
        {
          return true;
        }
        m_lastOffset += bytesRead;
        if(m_inputStream.available()==0)
        {
          return true;
        }
      }
    }
    catch (Exception e)
    {
     
      String cause="";
    {try{cause = e.getCause().getClass().getName();}catch(Exception ex1){}}
      m_statusInfo.setStatusInfo(-2, "Socket error "+cause+" during read", e);
      m_logger.log(this,m_statusInfo.getExceptionText(), e);
      return false;
    }
    
    return true;
    
  }//end of socketRecv
  
  /**
   * OpenDacsClient.java, readResponse
   * @param msg
   * @return true or false
   */
  public boolean readResponse(String msg)
  {
    // response is in m_buffer up to m_lastOffset
    if(debug)
    {
      m_logger.log(this,"Read the "+msg+" response ok.", null);
    }
    // Parses whatever the last socketRecv left in m_buffer, up to m_lastOffset.
    String resp = new String(m_buffer,0,m_lastOffset);
    // new String decodes with the platform default charset. split drops trailing empty lines but
    // always leaves at least one element, so m_respLines[0] exists even for an empty reply, which
    // then fails the header check.
    m_respLines =  resp.split("\n");
    
    int lastLine = m_respLines.length-1;
    
    // parse for http status
    int httpIndex = m_respLines[0].indexOf("HTTP/1.0 ");
    if(httpIndex==-1){
      m_statusInfo.setStatusInfo(-2, "Missing http header", null);
      return false;
    }
    
    // Characters 9 to 11 of the first line hold the status code, e.g. "HTTP/1.0 200 OK" gives
    // "200". This takes the header to start the line.
    String httpRetcode = m_respLines[0].substring(9, 12); // get the offsets
    
    if (!httpRetcode.equals("200"))
    {
      m_statusInfo.setStatusInfo(-3, "Http bad returned code '"+httpRetcode+"'", null);
      if(debug)m_logger.log(this,resp, null);
      return false;
    }
    
    // parse for string
    boolean success = false;
    int  pos = -1;
    String SUCCESS = "SUCCESS:";
    // Searches from the last line upward and stops before line 0, so the status line is never
    // matched and the last SUCCESS: line in the reply wins.
    for (int i=lastLine; i>0; i--)
    {
      if ((pos=m_respLines[i].indexOf(SUCCESS))!=-1)
      {
        // Keeps everything after the marker, including any leading space and the carriage return
        // left by splitting on "\n" alone: "SUCCESS: ok\r" gives " ok\r".
        m_respText = m_respLines[i].substring(pos+SUCCESS.length());
        success = true;
        break;
      }
    }
    
    if (!success) {
      m_statusInfo.setStatusInfo (-4, "Server returned "+m_respLines[lastLine], null);
      return false;
    }
    
    // if here then success
    m_statusInfo.setStatusInfo(0, msg, null);
    
    // Only a fully successful reply closes the connection here. After a failure the socket stays
    // open until reconnect closes it before the next command.
    if(!m_connectionPersistent)
    {
      try
      {
        // close socket and set to null if any
        if ( m_sock!=null && m_sock.isConnected() )
        {
          m_inputStream.close();
          m_outputStream.close();
          m_sock.close();
          m_sock = null;
        }
      }catch(Exception ex)
      {
      }
    }
    
    return true;
    
  }//end of readResponse

  public static void main(String[] args) {
    // Runs each command once without a domain and then once with one against the hosts in args[0],
    // else a fixed address. Results of the first group are not checked.
    OpenDacsClient d = new OpenDacsClient();
    boolean ret = d.init(args.length > 0 ? args[0] : "10.67.4.47", 8088);
    ret = d.login("testuser","203.0.113.1/net","256");
    ret = d.verify("testuser", "203.0.113.1/net", "256", "IDN_RDF", "64,62", "IBM.N");
    ret = d.verifyPublication("testuser", "203.0.113.1/net", "256", "IDN_RDF", "", "MSFT.O");
    ret = d.contentList("testuser", "203.0.113.1/net", "256", "IDN_RDF");
    d.logout("testuser", "203.0.113.1/net", "256");
    //test with domain
    boolean ret2 = d.login("testuser","203.0.113.1/net","256","DACS1");
    if (ret2)
      System.out.println("login successful");
    else
      System.out.println("login failed");

    ret2 = d.verify("testuser", "203.0.113.1/net", "256", "IDN_RDF", "64,62", "IBM.N", "DACS1");
    if (ret2)
      System.out.println("verify successful");
    else
       System.out.println("verify failed");

    ret2 = d.verifyPublication("testuser", "203.0.113.1/net", "256", "IDN_RDF", "", "MSFT.O", "DACS1");
    if (ret2)
      System.out.println("verifyPublication successful");
    else
      System.out.println("verifyPublication failed");

    ret2 = d.contentList("testuser", "203.0.113.1/net", "256", "IDN_RDF","DACS1");  
    if (ret2)
      System.out.println("contenList successful");
    else
      System.out.println("contenList failed");

    ret2 = d.logout("testuser", "203.0.113.1/net", "256", "DACS1");
    if (ret2)
     System.out.println("logout successful");
    else
      System.out.println("logout failed");

    d.shutdown();
  }
}//end of Class OpenDacsClient
