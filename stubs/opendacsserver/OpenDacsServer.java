/*
 * A stand-in for the OpenDacsServer, which can't be had here: a small working replacement that
 * answers OpenDacsClient's line protocol from the entitlements in a properties file. It is not
 * part of the library.
 *
 * Start: java stubs/opendacsserver/OpenDacsServer.java [port] [data file]
 * (defaults 8088 and stubs/entitlements.properties, listening on 127.0.0.1 only).
 */
package opendacsserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class OpenDacsServer
{
  private static final String OK = "HTTP/1.0 200 OK\r\n\r\n";
  private static final String BAD_REQUEST = "HTTP/1.0 400 Bad Request\r\n\r\n";

  /**
   * PE codes sort as numbers: shorter first, then by their digits.
   */
  private static final Comparator<String> PE_CODE_ORDER =
      Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder());

  /**
   * A login: the closure that opened it and the user's entries as they were then.
   */
  private static class Session
  {
    private final String m_closure;
    private Map<String, String> m_entries;

    Session(String closure, Map<String, String> entries)
    {
      m_closure = closure;
      m_entries = entries;
    }
  }

  private final ServerSocket m_serverSocket;
  private final Thread m_acceptor = new Thread(this::acceptConnections, "OpenDacsServer");
  private final Path m_dataFile;
  private final Map<List<String>, Session> m_sessions = new ConcurrentHashMap<>();
  private final Set<String> m_dacsDisabled = ConcurrentHashMap.newKeySet();
  private final Set<Socket> m_connections = ConcurrentHashMap.newKeySet();
  private volatile boolean m_verbose = false;

  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
    Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/entitlements.properties");
    OpenDacsServer server = new OpenDacsServer("127.0.0.1", port, dataFile);
    System.out.println("OpenDacsServer stand-in listening on 127.0.0.1 port "+server.getPort()+", entitlements from "+dataFile);
  }

  /**
   * Starts serving at once, one thread a connection.
   * @param address the address to listen on
   * @param port the port, 0 for a free one
   * @param dataFile the entitlements, read again for each request
   */
  public OpenDacsServer(String address, int port, Path dataFile) throws IOException
  {
    m_dataFile = dataFile;
    m_serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
    m_acceptor.start();
  }

  public int getPort() { return m_serverSocket.getLocalPort(); }

  /**
   * Stops listening and closes every open connection.
   */
  public void stop() throws IOException, InterruptedException
  {
    m_serverSocket.close();
    // the port is free, and no connection comes in, only once the acceptor has ended
    m_acceptor.join();
    for (Socket socket : m_connections)
      socket.close();
  }

  private void acceptConnections()
  {
    try
    {
      while (true)
      {
        Socket socket = m_serverSocket.accept();
        m_connections.add(socket);
        new Thread(() -> serve(socket)).start();
      }
    }
    catch (IOException e)
    {
      // stop closed the server socket
    }
  }

  /**
   * Answers each request on the connection, in one write, until the client closes it.
   */
  private void serve(Socket socket)
  {
    try (Socket s = socket)
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      OutputStream out = s.getOutputStream();
      String line;
      while ((line = in.readLine()) != null)
      {
        String request = line;
        // the request ends at its blank line
        while (line != null && !line.isEmpty())
          line = in.readLine();
        if (m_verbose)
          System.out.println("OpenDacsServer: "+request);
        out.write(answer(request).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
      }
    }
    catch (IOException e)
    {
      // the client or stop closed the connection
    }
    finally
    {
      m_connections.remove(socket);
    }
  }

  private String answer(String request) throws IOException
  {
    if (!request.startsWith("GET "))
      return BAD_REQUEST;
    Map<String, String> params = new HashMap<>();
    for (String pair : request.substring(4).split("&"))
    {
      int equals = pair.indexOf('=');
      if (equals > 0)
        params.put(pair.substring(0, equals), pair.substring(equals+1).replace("%3D", "=").replace("%26", "&")
            .replace("%0D", "\r").replace("%0A", "\n"));
    }
    Properties data = new Properties();
    try (Reader reader = Files.newBufferedReader(m_dataFile, StandardCharsets.ISO_8859_1))
    {
      data.load(reader);
    }
    String user = params.get("user");
    Map<String, String> entries = entries(data, user);
    List<String> key = Arrays.asList(params.getOrDefault("domain", ""), user, params.get("position"), params.get("application"));
    Session session = m_sessions.get(key);
    // A command that sends a closure needs the session of the same closure.
    String closure = params.get("closure");
    Session ownSession = (session != null && (closure == null || closure.equals(session.m_closure))) ? session : null;
    switch (params.getOrDefault("command", ""))
    {
      case "login":
        if (entries.isEmpty())
          return OK+"FAILURE: unknown user "+user+"\r\n";
        m_sessions.put(key, new Session(closure, entries));
        return OK+"SUCCESS: logged in "+user+"\r\n";
      case "logout":
        if (ownSession == null && !(session != null && "ADMIN".equals(closure)))
          return OK+"FAILURE: no session for "+user+"\r\n";
        m_sessions.remove(key);
        return OK+"SUCCESS: logged out "+user+"\r\n";
      case "subscriptionTest":
        return OK+accessTest(params, data, ownSession, "sub")+"\r\n";
      case "publicationTest":
        return OK+accessTest(params, data, ownSession, "pub")+"\r\n";
      case "makeDacsLock":
        String service = params.getOrDefault("service", "");
        Set<String> peCodes = peCodes(params.getOrDefault("peCodes", ""), "\\+");
        if (service.isEmpty() || peCodes.isEmpty())
          return OK+"FAILURE: a lock needs a service and PE codes\r\n";
        return OK+"SUCCESS: "+service+":"+String.join("+", peCodes)+"\r\n";
      case "contentList":
        if (ownSession == null)
          return OK+"FAILURE: no session for "+user+"\r\n";
        String prefix = "item."+params.get("service")+".";
        Set<String> held = peCodes(data.getProperty("sub."+user+"."+params.get("service"), ""), ",");
        Set<String> items = new TreeSet<>();
        for (String name : data.stringPropertyNames())
          if (name.startsWith(prefix) && (m_dacsDisabled.contains(user) || held.contains(data.getProperty(name).trim())))
            items.add(name.substring(prefix.length()));
        return OK+"SUCCESS: "+String.join(" ", items)+"\r\n";
      case "repermissionTest":
        if (ownSession == null)
          return OK+"FAILURE: no session for "+user+"\r\n";
        return OK+"SUCCESS: "+(entries.equals(ownSession.m_entries) ? "unchanged" : "changed")+"\r\n";
      case "repermissionReset":
        if (ownSession == null)
          return OK+"FAILURE: no session for "+user+"\r\n";
        ownSession.m_entries = entries;
        return OK+"SUCCESS: reset\r\n";
      case "set":
        if (entries.isEmpty())
          return OK+"FAILURE: unknown user "+user+"\r\n";
        if ("disable".equals(params.get("dacs")))
          m_dacsDisabled.add(user);
        else if ("enable".equals(params.get("dacs")))
          m_dacsDisabled.remove(user);
        if (params.containsKey("verbose"))
          m_verbose = "true".equals(params.get("verbose"));
        return OK+"SUCCESS: dacs "+(m_dacsDisabled.contains(user) ? "disabled" : "enabled")+" for "+user+", verbose="+m_verbose+"\r\n";
      case "daemonStatus":
      case "status":
        return OK+"SUCCESS: sessions="+m_sessions.size()+" dacsDisabled="+new TreeSet<>(m_dacsDisabled)+" verbose="+m_verbose+"\r\n";
      default:
        return BAD_REQUEST;
    }
  }

  /**
   * subscriptionTest (kind sub) and publicationTest (kind pub): access when the user holds any of
   * the PE codes of pecodes, else of the lock, else of the item.
   */
  private String accessTest(Map<String, String> params, Properties data, Session session, String kind)
  {
    String user = params.get("user");
    String service = params.get("service");
    String item = params.get("item");
    if (session == null)
      return "FAILURE: no session for "+user;
    if (m_dacsDisabled.contains(user))
      return "SUCCESS: access granted to "+item;
    Set<String> peCodes;
    if (params.containsKey("pecodes"))
      peCodes = peCodes(params.get("pecodes"), "\\+");
    else if (params.containsKey("lock"))
    {
      String[] lock = params.get("lock").split(":", 2);
      if (lock.length < 2 || !lock[0].equals(service))
        return "FAILURE: the lock is not for "+service;
      peCodes = peCodes(lock[1], "\\+");
    }
    else
    {
      String itemCode = data.getProperty("item."+service+"."+item);
      if (itemCode == null)
        return "FAILURE: unknown item "+item;
      peCodes = peCodes(itemCode, ",");
    }
    peCodes.retainAll(peCodes(data.getProperty(kind+"."+user+"."+service, ""), ","));
    if (peCodes.isEmpty())
      return "FAILURE: access denied to "+item;
    return "SUCCESS: access granted to "+item;
  }

  /**
   * The user's sub. and pub. entries.
   */
  private static Map<String, String> entries(Properties data, String user)
  {
    Map<String, String> entries = new TreeMap<>();
    for (String name : data.stringPropertyNames())
      if (name.startsWith("sub."+user+".") || name.startsWith("pub."+user+"."))
        entries.put(name, data.getProperty(name));
    return entries;
  }

  /**
   * The PE codes in a list, sorted, once each.
   */
  private static Set<String> peCodes(String list, String separator)
  {
    Set<String> peCodes = new TreeSet<>(PE_CODE_ORDER);
    for (String peCode : list.split(separator))
      if (!peCode.trim().isEmpty())
        peCodes.add(peCode.trim());
    return peCodes;
  }
}
