/*
 * Marshals each Greeter call through the portable-stub protocol: _request opens an output stream,
 * the argument is written, _invoke sends it, and greet reads the reply string. narrow works with
 * any delegate, copying the delegate of an object that confirms the Greeter id.
 */
package example;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The client stub of interface Greeter { string greet(in string name); oneway void note(in string text); },
 * as an IDL compiler would write it.
 */
public class GreeterStub extends ObjectImpl {

    public static final String ID = "IDL:example/Greeter:1.0";

    public String[] _ids() { return new String[] {ID}; }

    public static GreeterStub narrow(org.omg.CORBA.Object obj) {
        if (!obj._is_a(ID)) {
            throw new BAD_PARAM("not a Greeter");
        }
        GreeterStub stub = new GreeterStub();
        // The new stub shares obj's delegate, so calls on either go through the same delegate.
        stub._set_delegate(((ObjectImpl) obj)._get_delegate());
        return stub;
    }

    public String greet(String name) {
        InputStream in = null;
        try {
            OutputStream out = _request("greet", true);
            out.write_string(name);
            in = _invoke(out);
            return in.read_string();
        } catch (ApplicationException e) {
            // Greeter declares no user exceptions, so any ApplicationException becomes UNKNOWN
            // carrying its repository id.
            throw new UNKNOWN(e.getId());
        } catch (RemarshalException e) {
            // The delegate asked for a resend, so the whole call repeats with a new request.
            return greet(name);
        } finally {
            // Runs on every path; in is still null when the call failed before a reply.
            _releaseReply(in);
        }
    }

    public void note(String text) {
        try {
            // false means no response is expected, so the result of _invoke is ignored.
            OutputStream out = _request("note", false);
            out.write_string(text);
            _invoke(out);
        } catch (ApplicationException e) {
            throw new UNKNOWN(e.getId());
        } catch (RemarshalException e) {
            note(text);
        }
    }
}
