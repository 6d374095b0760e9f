/*
 * Describes one connection target for XGConnection: host, port, database, credentials, protocol
 * version and TLS setting, together with a Hint and a set of flags, URL, properties, timeout,
 * session and secondary interfaces that steer how a XGConnection.XGThreadSafeConnection is
 * obtained. Instances are made only through the nested Builder, either from scratch, from
 * primaryConnection, or by copying an existing info and overriding a few values. Only the seven
 * endpoint and credential fields take part in equals and hashCode, so infos that differ only in
 * their hints compare and hash alike. toString masks the password.
 */
package com.dravator.jdbc;

import com.dravator.util.CaselessProperties;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

/**
 * Captures information required for a {@link XGConnection} to obtain a {@link XGConnection.XGThreadSafeConnection}.
 */
public class XGConnectionInfo {

  /**
   * Controlling hint about which {@link XGConnection.XGThreadSafeConnection} to obtain.
   */
  public enum Hint {
    /**
     * Controlling {@link XGConnection.XGThreadSafeConnection}; this is the standard
     * path used by application-owned connection objects.
     */
    PRIMARY,

    /**
     * A {@link XGConnection.XGThreadSafeConnection} obtained specifically to execute
     * a statement.
     */
    STATEMENT,

    /**
     * A {@link XGConnection.XGThreadSafeConnection} obtained specifically to execute
     * a prepared statement.
     */
    PREPARED_STATEMENT,

    /**
     * A {@link XGConnection.XGThreadSafeConnection} obtained to handle an actively
     * streaming result set.
     */
    RESULT_SET,

    /**
     * A one-shot {@link XGConnection.XGThreadSafeConnection} obtained for short-lived,
     * VERY ephemeral queries that are executed right before the result set fetch routine.
     */
    EPHEMERAL
  }

  /**
   * The seven fields from user through tls are the identity used by equals and hashCode; nothing
   * declared below them takes part in either.
   */
  private final String user;
  private final String pwd;
  private final String ip;
  private final int portNum;
  private final String database;
  private final String protocolVersion;
  private final XGConnection.Tls tls;


  /**
   * Hint values and flags are set through the Builder, read back through getters, and left out of
   * equals and hashCode.
   */
  private final Hint hint;
  private final String hint_url;
  private final boolean hint_bypassLoadBalancer;
  private final boolean hint_bypassLoadBalancerOnHandshakeOnly;
  private final boolean hint_bypassPropertyValidation;
  private final boolean hint_bypassUpdateServerVersion;
  private final boolean hint_isRedirect;

  /**
   * Unlike its neighbours this field is not final, but in this class it is assigned only by the
   * constructor; the Builder leaves it at 0 unless setHint_timeoutMillis is called.
   */
  private long hint_timeoutMillis;
  
  private final CaselessProperties hint_properties;
  private final XGConnection.Session hint_session;
  private final List<XGConnection.RemoteNode> hint_secondaryInterfaces;

  /**
   * Constructs a new {@link Builder} where state from the primary
   * connection properties are populated but the hints are populated
   * with default values based on the primary connection.
   */
  public static Builder primaryConnection(String user, String pwd, String ip, int portNum, String hint_url, String database,
                                          String protocolVersion, XGConnection.Tls tls, CaselessProperties hint_properties) {
    Builder builder = new Builder();

    builder.setRequiredProperties(Hint.PRIMARY, user, pwd, ip, portNum, hint_url, database, protocolVersion, tls, hint_properties);
    // The remaining flags are set explicitly to false. hint_bypassLoadBalancerOnHandshakeOnly, the
    // timeout (0), the session and the secondary interfaces (null) keep the Builder's defaults.
    // The builder is returned unbuilt so callers can adjust hints before calling build().
    builder.setHint_bypassLoadBalancer(false);
    builder.setHint_bypassPropertyValidation(false);
    builder.setHint_bypassUpdateServerVersion(false);
    builder.setHint_isRedirect(false);
    return builder;
  }

  /**
   * Private constructor invoked by {@link Builder#build()}
   */
  private XGConnectionInfo(Hint hint, String user, String pwd, String ip, int portNum, String hint_url,
                           String database, String protocolVersion, XGConnection.Tls tls,
                           boolean hint_bypassLoadBalancer, boolean hint_bypassPropertyValidation,
                           boolean hint_bypassUpdateServerVersion, CaselessProperties hint_properties,
                           boolean hint_bypassLoadBalancerOnHandshakeOnly, boolean hint_isRedirect,
                           long hint_timeoutMillis, XGConnection.Session hint_session, List<XGConnection.RemoteNode> hint_secondaryInterfaces) {

    // The parameter order differs from the field order; for example, hint_properties comes before
    // hint_bypassLoadBalancerOnHandshakeOnly. build() must pass its arguments in exactly this
    // positional order, and because several adjacent parameters are booleans, a swap would still
    // compile.
    this.hint = hint;
    this.user = user;
    this.pwd = pwd;
    this.ip = ip;
    this.portNum = portNum;
    this.hint_url = hint_url;
    this.database = database;
    this.protocolVersion = protocolVersion;
    this.tls = tls;
    this.hint_bypassLoadBalancer = hint_bypassLoadBalancer;
    this.hint_bypassPropertyValidation = hint_bypassPropertyValidation;
    this.hint_bypassUpdateServerVersion = hint_bypassUpdateServerVersion;
    this.hint_properties = hint_properties;
    this.hint_bypassLoadBalancerOnHandshakeOnly = hint_bypassLoadBalancerOnHandshakeOnly;
    this.hint_isRedirect = hint_isRedirect;
    this.hint_timeoutMillis = hint_timeoutMillis;
    this.hint_session = hint_session;
    this.hint_secondaryInterfaces = hint_secondaryInterfaces;
  }

  public Hint hint() {
    return hint;
  }

  public String getUser() {
    return user;
  }

  public String getPwd() {
    return pwd;
  }

  public String getIp() {
    return ip;
  }

  public int getPortNum() {
    return portNum;
  }

  public String getDatabase() {
    return database;
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public XGConnection.Tls getTls() {
    return tls;
  }

  public String getHint_url() {
    return hint_url;
  }

  public boolean getHint_bypassLoadBalancer() {
    return hint_bypassLoadBalancer;
  }

  public boolean getHint_bypassLoadBalancerOnHandshakeOnly() {
    return hint_bypassLoadBalancerOnHandshakeOnly;
  }

  public boolean getHint_bypassPropertyValidation() {
    return hint_bypassPropertyValidation;
  }

  public boolean getHint_bypassUpdateServerVersion() {
    return hint_bypassUpdateServerVersion;
  }

  public CaselessProperties getHint_properties() {
    return hint_properties;
  }

  public XGConnection.Session getHint_session() {
    return hint_session;
  }

  public List<XGConnection.RemoteNode> getHint_secondaryInterfaces() {
    return hint_secondaryInterfaces;
  }

  /**
   * {@code true} if and only if the configuration for the {@link XGConnectionInfo}
   * indicates it is using Tokenless SSO authentication.
   */
  public boolean getHint_usesTokenlessSSO() {
    // When no handshake type is configured, GCM is assumed and its sso() result decides. The user
    // check runs only when the handshake reports SSO, so the result is true only for an SSO
    // handshake with an empty user name. An SQLException from reading the handshake property is
    // treated as not SSO.
    try {
      return XGConnection.ConnectionProperty.HANDSHAKE.getHandshakeType(getHint_properties())
        .orElse(XGConnection.HandshakeType.GCM).sso() && getUser().isEmpty();

    } catch (SQLException e) {
      return false;
    }
  }

  public boolean getHint_isRedirect() {
    return hint_isRedirect;
  }
  
  public long getHint_timeoutMillis() {
    return hint_timeoutMillis;
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal infos always share a hash code.
    return Objects.hash(user, pwd, ip, portNum, database, protocolVersion, tls);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;

    // An empty user makes this object unequal to every other instance, even one whose fields are
    // all identical. Only the identity check above can return true for such an info.
    if (user.isEmpty()) {
      return false;
    }

    XGConnectionInfo other = (XGConnectionInfo) obj;
    return Objects.equals(user, other.user) && Objects.equals(pwd, other.pwd) && Objects.equals(ip, other.ip)
        && portNum == other.portNum && Objects.equals(database, other.database)
        && Objects.equals(protocolVersion, other.protocolVersion) && Objects.equals(tls, other.tls);
  }

  @Override
  public String toString() {
    // The password is always printed as a fixed mask. The three flags appear under short labels:
    // force is hint_bypassLoadBalancer, oneShotForce is hint_bypassLoadBalancerOnHandshakeOnly,
    // and bypassVersion is hint_bypassUpdateServerVersion. The URL, properties, session, timeout,
    // redirect flag and secondary interfaces are not printed.
    return String.format("XGConnectionInfo[hint=%s, user='%s', pwd='*****', ip='%s', portNum=%d, database='%s', "
        + "protocolVersion='%s', tls=%s, hints=[force=%s, oneShotForce=%s, bypassVersion=%s]]",
        hint, user, ip, portNum, database, protocolVersion, tls,
        hint_bypassLoadBalancer, hint_bypassLoadBalancerOnHandshakeOnly, hint_bypassUpdateServerVersion);
  }

  /**
   * Builder for {@link XGConnectionInfo}.
   */
  public static class Builder {

    /**
     * Unset fields keep Java's defaults (null, 0, false). Those values reach the built object
     * unchanged, because build() performs no checks.
     */
    private String user;
    private String pwd;
    private String ip;
    private int portNum;
    private String database;
    private String protocolVersion;
    private XGConnection.Tls tls;


    private Hint hint;
    private String hint_url;
    private boolean hint_bypassLoadBalancer;
    private boolean hint_bypassLoadBalancerOnHandshakeOnly;
    private boolean hint_bypassPropertyValidation;
    private boolean hint_bypassUpdateServerVersion;
    private boolean hint_isRedirect;
    private long hint_timeoutMillis;
    private CaselessProperties hint_properties;
    private XGConnection.Session hint_session;
    private List<XGConnection.RemoteNode> hint_secondaryInterfaces = null;

    public Builder() {
    }

    /**
     * Copies every field of existing, including hint and timeout, so a variant can be derived by
     * overriding only what differs. The getters return the fields directly, so the new builder
     * shares the same CaselessProperties, session and secondary-interface list objects as
     * existing.
     */
    public Builder(XGConnectionInfo existing) {
      this.user = existing.getUser();
      this.pwd = existing.getPwd();
      this.ip = existing.getIp();
      this.portNum = existing.getPortNum();
      this.database = existing.getDatabase();
      this.protocolVersion = existing.getProtocolVersion();
      this.tls = existing.getTls();
      this.hint = existing.hint();
      this.hint_url = existing.getHint_url();
      this.hint_bypassLoadBalancer = existing.getHint_bypassLoadBalancer();
      this.hint_bypassLoadBalancerOnHandshakeOnly = existing.getHint_bypassLoadBalancerOnHandshakeOnly();
      this.hint_bypassPropertyValidation = existing.getHint_bypassPropertyValidation();
      this.hint_bypassUpdateServerVersion = existing.getHint_bypassUpdateServerVersion();
      this.hint_isRedirect = existing.getHint_isRedirect();
      this.hint_timeoutMillis = existing.getHint_timeoutMillis();
      this.hint_properties = existing.getHint_properties();
      this.hint_session = existing.getHint_session();
      this.hint_secondaryInterfaces = existing.getHint_secondaryInterfaces();
    }

    /**
     * Sets the hint, endpoint, credentials, protocol, TLS, URL and properties in one call. The
     * bypass flags, redirect flag, timeout, session and secondary interfaces are left as they
     * were, which lets this be combined with the copy constructor.
     */
    public Builder setRequiredProperties(Hint hint, String user, String pwd, String ip, int portNum,
                                         String hint_url, String database, String protocolVersion,
                                         XGConnection.Tls tls, CaselessProperties hint_properties) {

      this.hint = hint;
      this.user = user;
      this.pwd = pwd;
      this.ip = ip;
      this.portNum = portNum;
      this.database = database;
      this.protocolVersion = protocolVersion;
      this.tls = tls;
      this.hint_url = hint_url;
      this.hint_properties = hint_properties;
      return this;
    }

    public Builder setUser(String user) {
      this.user = user;
      return this;
    }

    public Builder setPwd(String pwd) {
      this.pwd = pwd;
      return this;
    }

    public Builder setIp(String ip) {
      this.ip = ip;
      return this;
    }

    public Builder setPortNum(int portNum) {
      this.portNum = portNum;
      return this;
    }

    public Builder setDatabase(String database) {
      this.database = database;
      return this;
    }

    public Builder setProtocolVersion(String protocolVersion) {
      this.protocolVersion = protocolVersion;
      return this;
    }

    public Builder setTls(XGConnection.Tls tls) {
      this.tls = tls;
      return this;
    }

    public Builder setHint(Hint hint) {
      this.hint = hint;
      return this;
    }

    public Builder setHint_url(String hint_url) {
      this.hint_url = hint_url;
      return this;
    }

    public Builder setHint_bypassLoadBalancer(boolean hint_bypassLoadBalancer) {
      this.hint_bypassLoadBalancer = hint_bypassLoadBalancer;
      return this;
    }

    public Builder setHint_bypassLoadBalancerOnHandshakeOnly(boolean hint_bypassLoadBalancerOnHandshakeOnly) {
      this.hint_bypassLoadBalancerOnHandshakeOnly = hint_bypassLoadBalancerOnHandshakeOnly;
      return this;
    }

    public Builder setHint_bypassPropertyValidation(boolean hint_bypassPropertyValidation) {
      this.hint_bypassPropertyValidation = hint_bypassPropertyValidation;
      return this;
    }

    public Builder setHint_bypassUpdateServerVersion(boolean hint_bypassUpdateServerVersion) {
      this.hint_bypassUpdateServerVersion = hint_bypassUpdateServerVersion;
      return this;
    }

    public Builder setHint_isRedirect(boolean hint_isRedirect) {
      this.hint_isRedirect = hint_isRedirect;
      return this;
    }

    public Builder setHint_timeoutMillis(long hint_timeoutMillis) {
      this.hint_timeoutMillis = hint_timeoutMillis;
      return this;
    }
    
    public Builder setHint_properties(CaselessProperties hint_properties) {
      this.hint_properties = hint_properties;
      return this;
    }

    public Builder setHint_session(XGConnection.Session hint_session) {
      this.hint_session = hint_session;
      return this;
    }

    public Builder setHint_secondaryInterfaces(List<XGConnection.RemoteNode> hint_secondaryInterfaces) {
      this.hint_secondaryInterfaces = hint_secondaryInterfaces;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current values, so one builder can
     * produce several infos. Mutable objects such as the properties and the secondary-interface
     * list are shared by every info it builds.
     */
    public XGConnectionInfo build() {
      return new XGConnectionInfo(hint, user, pwd, ip, portNum, hint_url, database, protocolVersion, tls,
              hint_bypassLoadBalancer, hint_bypassPropertyValidation, hint_bypassUpdateServerVersion,
              hint_properties, hint_bypassLoadBalancerOnHandshakeOnly, hint_isRedirect, hint_timeoutMillis,
              hint_session, hint_secondaryInterfaces);
    }
  }
}
