package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

import java.util.Properties;

/**
 * The ORB class to name in org.omg.CORBA.ORBClass. It creates the plug-ins named by the properties
 * com.ibm.CORBA.WLMPlugin and com.ibm.CORBA.PMIPlugin, one of each for all its references.
 */
public class ORB extends com.ibm.rmi.corba.ORB {

    private WLMPlugin wlmPlugin;
    private PMIPlugin pmiServer;

    protected void set_parameters(String[] args, Properties props) {
        super.set_parameters(args, props);
        wlmPlugin = (WLMPlugin) newInstance(this.props.getProperty("com.ibm.CORBA.WLMPlugin"));
        pmiServer = (PMIPlugin) newInstance(this.props.getProperty("com.ibm.CORBA.PMIPlugin"));
    }

    public WLMPlugin getWLMPlugin() { return wlmPlugin; }

    public PMIPlugin getPMIServer() { return pmiServer; }

    /**
     * A CDR input stream over data that arrived on the connection.
     */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int size, Connection conn) {
        return orb.newInputStream(data, size);
    }
}
