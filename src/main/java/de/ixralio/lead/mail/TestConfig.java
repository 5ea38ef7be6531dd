/*
 * Checks an SMTP configuration by sending a real test mail. The constructors fix the sender
 * address, an optional CC list, the server and the credentials, and depending on the overload also
 * the port and the encryption flags. testConfig then builds a JavaMail session from getProperties
 * and sends one message whose sender and recipient are both the email address. Any
 * MessagingException becomes false, so the caller learns only pass or fail, not the reason.
 */
package de.ixralio.lead.mail;

import android.content.Context;

import de.ixralio.lead.R;

import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class TestConfig {
    private final Context context;
    private final String email;
    private final String email_cc;
    private final String server;
    private final String username;
    private final String password;

    /**
     * These defaults apply to the shorter constructors: port 587 with STARTTLS on and implicit SSL
     * off. The seven-argument constructor overrides only the port.
     */
    private String port = "587";
    private boolean starttls = true;
    private boolean ssltls = false;

    public TestConfig(Context context, String email, String email_cc, String server, String username, String password) {
        this.context = context;
        this.email = email;
        this.email_cc = email_cc;
        this.server = server;
        this.username = username;
        this.password = password;
    }

    public TestConfig(Context context, String email, String email_cc, String server, String port, String username, String password) {
        this.context = context;
        this.email = email;
        this.email_cc = email_cc;
        this.server = server;
        this.username = username;
        this.password = password;
        this.port = port;
    }

    public TestConfig(Context context, String email, String email_cc, String server, String port, boolean starttls, boolean ssltls, String username, String password) {
        this.context = context;
        this.email = email;
        this.email_cc = email_cc;
        this.server = server;
        this.username = username;
        this.password = password;
        this.port = port;
        this.starttls = starttls;
        this.ssltls = ssltls;
    }

    public boolean testConfig() {
        // The Authenticator hands over username and password when the transport asks for them,
        // which it does because getProperties sets mail.smtp.auth to true.
        Session mailSession = Session.getInstance(this.getProperties(), new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(TestConfig.this.username, TestConfig.this.password);
            }
        });

        try {
            Message message = new MimeMessage(mailSession);
            message.setFrom(new InternetAddress(this.email));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(this.email));

            // InternetAddress.parse accepts a comma-separated list, so email_cc may name several
            // copy recipients; a null or empty value adds no CC header at all.
            if (this.email_cc != null && !this.email_cc.isEmpty()) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(this.email_cc));
            }

            message.setSubject(context.getString(R.string.app_name));
            // The test_email resource is a format pattern that receives the app name as its
            // argument, formatted in the device's default locale.
            message.setText(
                    String.format(
                            Locale.getDefault(),
                            context.getString(R.string.test_email),
                            context.getString(R.string.app_name)
                    )
            );

            // Transport.send connects, authenticates and sends in one call, and throws
            // MessagingException on any failure, which the catch below turns into false.
            Transport.send(message);

        } catch (MessagingException e) {
            return false;
        }

        return true;
    }

    private Properties getProperties() {
        Properties props = new Properties();

        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", !starttls ? "false" : "true");
        props.put("mail.smtp.host", this.server);
        props.put("mail.smtp.port", this.port);

        /* SSL - TLS */
        if (this.ssltls) {
            // With ssltls the socket factory is pinned to port 465 and may not fall back to plain
            // sockets, while mail.smtp.port still carries the configured port. quitwait false
            // makes the client skip waiting for the server's reply to QUIT.
            props.put("mail.smtp.socketFactory.port", "465");
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.setProperty("mail.smtp.quitwait", "false");
        }

        return props;
    }

}
