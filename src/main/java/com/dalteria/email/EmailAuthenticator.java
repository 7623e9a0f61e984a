/*
 * Hands JavaMail the username and password of one Emailer, read through Emailer's static accessors
 * each time the session asks.
 */
package com.dalteria.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class EmailAuthenticator extends Authenticator
{
    final Emailer emailer;
    EmailAuthenticator(final Emailer emailer) {
        super();
        this.emailer = emailer;
    }

    /**
     * Values are read on every call, so they reflect the Emailer's fields at sending time.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(Emailer.getUsername(this.emailer), Emailer.getPassword(this.emailer));
    }
}
