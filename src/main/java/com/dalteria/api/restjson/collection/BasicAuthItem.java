/*
 * Package-private holder for a basic-auth username and password, read under "basic-auth-settings".
 * Both start as empty strings, so an omitted field reads as "" rather than null, and NON_NULL
 * still writes it out.
 */
package com.dalteria.api.restjson.collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
class BasicAuthItem {

    @JsonProperty(value = "username")
    private String username= "";
    @JsonProperty(value = "password")
    private String password = "";

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
