/*
 * Builds the OpenID Connect authorization request for one Provider and sends the browser there by
 * setting a 302 status and a Location header through pub.flow services. The Location URI is the
 * provider's authorization endpoint followed by a query string built from the provider's fields.
 * The redirect URI and acr_values are computed once and cached here. Provider.setIData calls
 * resetCalculatedQueryParams so both are rebuilt after its settings change.
 */
package com.zallador.is.oidc;

import com.zallador.net.IPAddressUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.text.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class ProviderCommunicator {
  public final static String CODE_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.oidc/code_callback",
                             IMPLICIT_FLOW_REDIRECTION_ENDPOINT = "/invoke/wm.server.oidc/implicit_callback";
  
  private Provider provider;
  
  /**
   * Cached derived values, where null means not yet computed.
   */
  private String redirectionEndpoint = null,
                 acrValues = null;
  
  public ProviderCommunicator(Provider provider) {
    this.provider = provider;
  }
  
  /**
   * The status is set before the Location header. Any failure from Service.doInvoke or from
   * building the URI propagates as an Exception.
   */
  public void redirectToAuthorizationEndpoint(String requestedResource) throws Exception {
    IData statusCode = IDataFactory.create(new Object[][]{
      { "responseCode", "302" },
      { "reasonPhrase", "Found" },
    });
    Service.doInvoke("pub.flow", "setResponseCode", statusCode);
    
    IDataMap header = new IDataMap(new Object[][]{
      { "fieldName", "Location" },
      { "fieldValue", getLocationURI(requestedResource) },
    });
    Service.doInvoke("pub.flow", "setResponseHeader", header.getIData());
  }
  
  public void exchangeAuthCodeForIdToken(String authCode) {
    
  }
  
  public void requestUserInfo() {
    
  }
  
  private String getURLEncodedRedirectionEndpoint() throws UnknownHostException {
    if ( redirectionEndpoint == null ) {
      // The host is the server's canonical host name and the port comes from the watt.server.port
      // setting, and IPAddressUtil joins the two.
      String host = Config.getLocalHost().getCanonicalHostName();
      String port = Config.getProperty("5555", "watt.server.port");
      String hostAndPort = IPAddressUtil.concatHostAndPortString(host, port);
      
      StringBuilder sb = new StringBuilder();
      sb.append("https://").append(hostAndPort);
      
      if( provider.oidcFlow == Provider.OIDC_CODE_FLOW ) {
        sb.append(CODE_FLOW_REDIRECTION_ENDPOINT);
      }
      else {
        sb.append(IMPLICIT_FLOW_REDIRECTION_ENDPOINT);
      }
      
      try {
        // The whole URL is encoded as a single query value. The encoded form is also copied into
        // the provider's redirectionEndpoint.
        redirectionEndpoint = URLEncoder.encode(sb.toString(), "UTF-8");
        provider.redirectionEndpoint = redirectionEndpoint;
      }
      catch (UnsupportedEncodingException e) {}
    }
    
    return redirectionEndpoint;
  }
  
  private String buildAcrValues() {
    if ( acrValues == null ) {
      // Lists every level from 4 down to the minimum, e.g. a minimumACR of 2 gives "4 3 2". Values
      // outside 0 to 4 leave acrValues null.
      switch(provider.minimumACR) {
      case 0:
        acrValues = "4 3 2 1 0";
        break;
      case 1:
        acrValues = "4 3 2 1";
        break;
      case 2:
        acrValues = "4 3 2";
        break;
      case 3:
        acrValues = "4 3";
        break;
      case 4:
        acrValues = "4";
      }
    }
      
    return acrValues;
  }
  
  private String appendLocationQueryString(StringBuilder sb,
                                           String        requestedResource) throws UnknownHostException, UnsupportedEncodingException {
    
    //response_type
    if( provider.oidcFlow == Provider.OIDC_CODE_FLOW ) {
      sb.append("?response_type=code");
    }
    else {
      sb.append("?response_type=id_token");
    }
    
    // client id
    sb.append("&client_id=").append(encode(provider.clientId));
    
    // redirect URI
    sb.append("&redirect_uri=").append(getURLEncodedRedirectionEndpoint());
    
    // scope
    if (provider.userinfo_endpoint == null) {
      // With no userinfo endpoint only openid is requested. Otherwise profile, email, address and
      // phone are added as well.
      sb.append("&scope=openid");
    }
    else {
      sb.append("&scope=openid%20profile%20email%20address%20phone");
    }
    
    // state
    if (!requestedResource.isEmpty()) {
      // The requested resource is carried in the state parameter. An empty string leaves the
      // parameter out, and a null value throws NullPointerException.
      sb.append("&state=").append(URLEncoder.encode(requestedResource, "UTF-8"));
    }
    
    //display
    if (provider.display != null && !provider.display.isEmpty()) {
      sb.append("&display=").append(encode(provider.display));
    }
    
    //prompt
    if (provider.prompt == null || provider.prompt.isEmpty()) {
      // A missing or empty prompt falls back to DEFAULT_PROMPT, so a prompt parameter is sent
      // every time.
      sb.append("&prompt=").append(encode(Provider.DEFAULT_PROMPT));
    }
    else {
      sb.append("&prompt=").append(encode(provider.prompt));
    }
    
    //max_age
    if (provider.maxAge > 0) {
      sb.append("&max_age=").append(Long.toString(provider.maxAge));
    }
    
    //ui_locales
    if (provider.uiLocales != null && provider.uiLocales.length > 0) {
      sb.append("&ui_locales=").append(encode(Strings.cat(provider.uiLocales, " ")));
    }
    
    //claims_locales
    if (provider.claimsLocales != null && provider.claimsLocales.length > 0) {
      sb.append("&claims_locales=").append(encode(Strings.cat(provider.claimsLocales, " ")));
    }
    
    //acr_values
    if ( provider.minimumACR > -1 )
      sb.append("&acr_values=").append(encode(buildAcrValues()));
    
    return sb.toString();
  }
  
  /** A query value in URL form, with spaces as %20 like the scope. */
  private static String encode(String value) throws UnsupportedEncodingException {
    // URLEncoder turns spaces into plus signs, and the replace changes them to %20, e.g.
    // DEFAULT_PROMPT becomes login%20consent%20select_account. A literal plus is already encoded
    // as %2B, so the replace does not touch it.
    return value == null ? null : URLEncoder.encode(value, "UTF-8").replace("+", "%20");
  }
  
  private String getLocationURI(String requestedResource) throws UnknownHostException, UnsupportedEncodingException {
    StringBuilder locationURI = new StringBuilder();
    // The endpoint is appended as stored. The query string that follows always starts with a
    // question mark.
    locationURI.append(provider.authorization_endpoint);
    appendLocationQueryString(locationURI, requestedResource);
    
    return locationURI.toString();
  }
  
  /**
   * Clears only the cached values, and the next URL build recomputes both from the provider's
   * current fields.
   */
  void resetCalculatedQueryParams() {
    redirectionEndpoint = null;
    acrValues = null;
  }
}
