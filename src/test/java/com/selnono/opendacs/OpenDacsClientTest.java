package com.selnono.opendacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import opendacsserver.OpenDacsServer;

/**
 * OpenDacsClient's jobs against the OpenDacsServer stand-in from stubs/, on a copy of its data file.
 */
public class OpenDacsClientTest
{
  /**
   * With an optional domain, these four values form the server's session key, so a command sending
   * any other value finds no session.
   */
  private static final String USER = "testuser";
  private static final String POSITION = "127.0.0.1/net";
  private static final String APP = "256";
  private static final String SERVICE = "IDN_RDF";

  /**
   * Each test gets a fresh folder, removed afterwards, so lines appended to the data file never
   * reach another test.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();
  /**
   * Bounds each test at 20 seconds, so a blocked socket read fails the test instead of hanging the
   * run.
   */
  @Rule
  public Timeout m_timeout = Timeout.seconds(20);

  private Path m_dataFile;
  private OpenDacsServer m_server;
  private OpenDacsClient m_client = new OpenDacsClient();

  @Before
  public void startServer() throws IOException
  {
    m_dataFile = m_folder.getRoot().toPath().resolve("entitlements.properties");
    // The copy protects the shared file from repermissionSeesChangeUntilReset, which appends to
    // it.
    Files.copy(Paths.get("stubs/entitlements.properties"), m_dataFile);
    // Port 0 takes any free port, so tests read the real one from getPort.
    m_server = new OpenDacsServer("127.0.0.1", 0, m_dataFile);
  }

  @After
  public void stopServer() throws Exception
  {
    // The client closes first, ending any persistent connection from its side; the server's stop
    // then closes whatever connection is still open.
    m_client.shutdown();
    m_server.stop();
  }

  private void init()
  {
    assertTrue(m_client.init("127.0.0.1", m_server.getPort()));
  }

  private void login()
  {
    init();
    assertTrue(m_client.login(USER, POSITION, APP));
  }

  @Test
  public void initHandshakesWithDaemonStatus()
  {
    init();
    // The request ends at the blank line, which the server waits for before answering; code 0
    // means success.
    assertEquals("GET command=daemonStatus\r\n\r\n", m_client.getRequestMsg());
    assertEquals(0, m_client.getStatusInfo().getCode());
    // No login has happened yet, so the server holds no sessions.
    assertTrue(m_client.getResponseText().contains("sessions=0"));
  }

  @Test
  public void loginOpensTheSessionThatLogoutEnds()
  {
    login();
    assertTrue(m_client.logout(USER, POSITION, APP));
    assertFalse(m_client.logout(USER, POSITION, APP));
    // each value is sent whole: to its last byte when it is not ASCII, and with an '&' kept in it
    assertTrue(m_client.login(USER, POSITION, "B\u00f6rse Z\u00fcrich"));
    assertTrue(m_client.logout(USER, POSITION, "B\u00f6rse Z\u00fcrich"));
    // The server splits parameters on '&', so logout with "R" failing shows the session was stored
    // under "R&D" and not cut short.
    assertTrue(m_client.login(USER, POSITION, "R&D"));
    assertFalse(m_client.logout(USER, POSITION, "R"));
  }

  @Test
  public void verifyGrantsHeldPeCodesOnly()
  {
    login();
    // Passes when the user holds at least one of 64 and 62 under sub.testuser.IDN_RDF.
    assertTrue(m_client.verify(USER, POSITION, APP, SERVICE, "64,62", "IBM.N"));
    assertFalse(m_client.verify(USER, POSITION, APP, SERVICE, "", "VOD.L"));
  }

  @Test
  public void verifyLockTakesLockFromMakeDacsLock()
  {
    login();
    // The server sorts codes shorter first, then by digits, and keeps each once: 64,62,64 becomes
    // 62+64, prefixed by the service and a colon.
    assertTrue(m_client.makeDacsLock(SERVICE, "64,62,64"));
    String lock = m_client.getResponseText().trim();
    assertEquals("IDN_RDF:62+64", lock);
    assertTrue(m_client.verifyLock(USER, POSITION, APP, SERVICE, lock, "IBM.N"));
    // The server refuses a lock whose service part differs from the service asked for.
    assertFalse(m_client.verifyLock(USER, POSITION, APP, "IDN_SELECTFEED", lock, "IBM.N"));
  }

  @Test
  public void verifyPublicationChecksPublishRights()
  {
    login();
    // Publication is checked against the user's pub. entries, not the sub. ones.
    assertTrue(m_client.verifyPublication(USER, POSITION, APP, SERVICE, "", "MSFT.O"));
    assertFalse(m_client.verifyPublication(USER, POSITION, APP, SERVICE, "", "IBM.N"));
  }

  @Test
  public void repermissionSeesChangeUntilReset() throws IOException
  {
    login();
    assertTrue(m_client.repermission(USER, POSITION, APP));
    // Compares the user's sub. and pub. entries now with those stored at login.
    assertEquals("unchanged", m_client.getResponseText().trim());
    Files.write(m_dataFile, "sub.testuser.IDN_SELECTFEED=62\n".getBytes(), StandardOpenOption.APPEND);
    assertTrue(m_client.repermission(USER, POSITION, APP));
    assertEquals("changed", m_client.getResponseText().trim());
    // Reset stores the current entries in the session, so the next test reports unchanged again.
    assertTrue(m_client.repermissionReset(USER, POSITION, APP));
    assertTrue(m_client.repermission(USER, POSITION, APP));
    assertEquals("unchanged", m_client.getResponseText().trim());
  }

  @Test
  public void forceLogoutEndsAnotherClientsSession()
  {
    login();
    // A second client with no session of its own ends the first client's session over its own
    // connection.
    OpenDacsClient admin = new OpenDacsClient();
    assertTrue(admin.init("127.0.0.1", m_server.getPort()));
    assertTrue(admin.forceLogout(USER, POSITION, APP));
    assertFalse(m_client.logout(USER, POSITION, APP));
  }

  @Test
  public void queryStatusCountsSessions()
  {
    login();
    assertTrue(m_client.queryStatus());
    // The count is server-wide, and each test has its own server, so one login gives 1.
    assertTrue(m_client.getResponseText().contains("sessions=1"));
  }

  @Test
  public void setDacsDisableGrantsUntilEnabled()
  {
    login();
    // Disabling is kept per user, not per session, and grants every access test until it is
    // enabled again.
    assertTrue(m_client.setDacsDisable(USER, POSITION, APP, true));
    assertTrue(m_client.verify(USER, POSITION, APP, SERVICE, "", "VOD.L"));
    assertTrue(m_client.setDacsDisable(USER, POSITION, APP, false));
    assertFalse(m_client.verify(USER, POSITION, APP, SERVICE, "", "VOD.L"));
  }

  @Test
  public void setVerboseLoggingSwitchesVerbose()
  {
    init();
    // The server needs only a known user here, not a session, so init is enough.
    assertTrue(m_client.setVerboseLogging(USER, POSITION, APP, true));
    assertTrue(m_client.getResponseText().contains("verbose=true"));
  }

  @Test
  public void contentListNamesSubscribableItems()
  {
    login();
    assertTrue(m_client.contentList(USER, POSITION, APP, SERVICE));
    // Items are listed sorted and space-separated, limited to those whose code the user holds
    // under this service.
    assertEquals("IBM.N MSFT.O", m_client.getResponseText().trim());
  }

  @Test
  public void rawCommandThroughSendCommandAndReadResponse()
  {
    init();
    assertTrue(m_client.sendCommand("GET command=status\r\n\r\n"));
    // The text passed to readResponse becomes the status text.
    assertTrue(m_client.readResponse("raw status"));
    // Lines are split on '\n' only, so each keeps its '\r'.
    assertEquals("HTTP/1.0 200 OK\r", m_client.getResponseMsgLines()[0]);
    assertEquals("raw status", m_client.getStatusInfo().getText());
    // The text after "SUCCESS:" keeps its leading space.
    assertTrue(m_client.getResponseText().startsWith(" sessions=0"));
  }

  @Test
  public void domainSessionIsNotTheOneWithout()
  {
    init();
    String domain = "DACS1";
    // The domain is part of the session key, so a command without it looks up a different, empty
    // key.
    assertTrue(m_client.login(USER, POSITION, APP, domain));
    assertFalse(m_client.verify(USER, POSITION, APP, SERVICE, "62", "IBM.N"));
    assertTrue(m_client.verify(USER, POSITION, APP, SERVICE, "62", "IBM.N", domain));
    assertTrue(m_client.makeDacsLock(SERVICE, "62"));
    assertTrue(m_client.verifyLock(USER, POSITION, APP, SERVICE, m_client.getResponseText().trim(), "IBM.N", domain));
    assertTrue(m_client.verifyPublication(USER, POSITION, APP, SERVICE, "", "MSFT.O", domain));
    assertTrue(m_client.contentList(USER, POSITION, APP, SERVICE, domain));
    assertTrue(m_client.repermission(USER, POSITION, APP, domain));
    assertTrue(m_client.repermissionReset(USER, POSITION, APP, domain));
    // Logout without the domain misses the session; logout with it ends the session.
    assertFalse(m_client.logout(USER, POSITION, APP));
    assertTrue(m_client.logout(USER, POSITION, APP, domain));
    assertTrue(m_client.login(USER, POSITION, APP, domain));
    assertTrue(m_client.forceLogout(USER, POSITION, APP, domain));
    assertFalse(m_client.logout(USER, POSITION, APP, domain));
  }

  @Test
  public void persistentConnectionCarriesSeveralCommands()
  {
    // All commands then share one socket, and the server answers each request in turn until the
    // client closes it.
    m_client.setConnectionPersistent(true);
    login();
    assertTrue(m_client.verify(USER, POSITION, APP, SERVICE, "62", "IBM.N"));
    assertTrue(m_client.logout(USER, POSITION, APP));
  }

  @Test
  public void shutdownClosesPersistentConnection()
  {
    m_client.setConnectionPersistent(true);
    init();
    m_client.shutdown();
    assertFalse(m_client.queryStatus());
    // After shutdown the client does not reconnect on its own.
    assertEquals("socket not initialized", m_client.getStatusInfo().getText());
  }

  @Test
  public void demoProgramSucceedsThroughout() throws Exception
  {
    // main is given only the host, so this server listens on 8088, the port main reaches.
    OpenDacsServer demoServer = new OpenDacsServer("127.0.0.1", 8088, m_dataFile);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured to find each job's success line; the finally block restores System.out
    // even if main throws.
    System.setOut(new PrintStream(printed, true));
    try
    {
      OpenDacsClient.main(new String[] {"localhost"});
    }
    finally
    {
      System.setOut(out);
      demoServer.stop();
    }
    for (String job : new String[] {"login", "verify", "verifyPublication", "contenList", "logout"})
      assertTrue(job, printed.toString().contains(job+" successful"));
  }

  @Test
  public void initFailsWithNoServer() throws Exception
  {
    m_server.stop();
    // Nothing listens any more, so the connection is refused and init reports code -1.
    assertFalse(m_client.init("127.0.0.1", m_server.getPort()));
    assertEquals(-1, m_client.getStatusInfo().getCode());
  }

  @Test
  public void initFailsOverPastRefusedHost()
  {
    assertTrue(m_client.init("127.0.0.2,127.0.0.1", m_server.getPort()));
    assertEquals(0, m_client.getStatusInfo().getCode());
  }

  @Test
  public void laterCommandFailsOverWhenHostStops() throws Exception
  {
    // Same port on a second address, so the client's host list can reach either server.
    OpenDacsServer second = new OpenDacsServer("127.0.0.2", m_server.getPort(), m_dataFile);
    try
    {
      assertTrue(m_client.init("127.0.0.1,127.0.0.2", m_server.getPort()));
      m_server.stop();
      // With the first host gone, the command succeeds through the second.
      assertTrue(m_client.queryStatus());
    }
    finally
    {
      second.stop();
    }
  }

  @Test
  public void refusedRequestGivesServerLine()
  {
    init();
    assertFalse(m_client.verify(USER, POSITION, APP, SERVICE, "62", "IBM.N"));
    // A FAILURE reply maps to code -4, and the server's line, with its '\r', becomes the text.
    assertEquals(-4, m_client.getStatusInfo().getCode());
    assertEquals("Server returned FAILURE: no session for testuser\r", m_client.getStatusInfo().getText());
  }

  @Test
  public void unknownCommandGivesHttpCode()
  {
    init();
    assertTrue(m_client.sendCommand("GET command=unknown\r\n\r\n"));
    assertFalse(m_client.readResponse("unknown"));
    // A 400 status is caught before any body is read and gives code -3.
    assertEquals(-3, m_client.getStatusInfo().getCode());
    assertEquals("Http bad returned code '400'", m_client.getStatusInfo().getText());
  }

  @Test
  public void replyWithoutHttpHeaderIsRefused() throws IOException
  {
    // A plain socket that answers without an HTTP status line; a backlog of 1 is enough for the
    // single client.
    try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      new Thread(() -> {
        try (Socket socket = plain.accept())
        {
          socket.getInputStream().read(new byte[256]);
          socket.getOutputStream().write("SUCCESS: no header\r\n".getBytes());
          // Holds the connection open until the client closes it.
          socket.getInputStream().read();
        }
        catch (IOException e)
        {
          // the client closed the connection
        }
      }).start();
      // Only the status is checked here, not what init returns.
      m_client.init("127.0.0.1", plain.getLocalPort());
      assertEquals(-2, m_client.getStatusInfo().getCode());
      assertEquals("Missing http header", m_client.getStatusInfo().getText());
    }
  }

  @Test
  public void threeFailedAttemptsLeaveClientDisconnected() throws Exception
  {
    init();
    m_server.stop();
    // The server is gone and no other host is listed, so the command fails and the client ends up
    // disconnected.
    assertFalse(m_client.queryStatus());
    assertFalse(m_client.isConnected());
  }
}
