/*
 * Holds the status of a set of CBE nodes and can write itself out as formatted XML through JAXB.
 * Nodes are kept in one list, which is exposed as the wrapped "nodes" element with one "cbeNode"
 * child per entry. That list serves lookup by name, counting by status, and lookup by a NIC slot
 * index. Slot lookup only looks at nodes whose status is GOOD.
 */
package edu.lorvero.evla.widar.cbeStatus;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * The Cbe class represents a collection of information about the status of the
 * WIDAR CBE (Correlator Backend).
 */
@XmlRootElement(name = "cbe")
public class Cbe {
    /**
     * Shared by all instances; used only to report XML marshalling failures.
     */
    private static final Logger LOG = Logger.getLogger(Cbe.class);
    /**
     * This list is the only state. The counting and lookup methods all read it directly.
     */
    private List<CbeNode> nodes = new ArrayList<>();

    /**
     * Treats the NICs of GOOD nodes, taken in list order, as one run of slots and returns the node
     * that owns slot index. For example, with GOOD nodes of 2 and 3 NICs, indices 0–1 give the
     * first node and 2–4 give the second. Index 5 or above, or a negative index, gives null.
     */
    public CbeNode getNode(int index) {
        CbeNode node = null;
        int nodeIndex = 0;
        if(index >= 0) {
            int runningTot = 0;
            while( (nodeIndex < nodes.size()) ) {
                CbeNode currNode = nodes.get(nodeIndex);
                // Only consider a node if it is marked GOOD
                if( currNode.getStatus() == CbeStatus.GOOD ) {
                    runningTot += currNode.getNicCount();
                    if( runningTot > index ) {
                        node = currNode;
                        break;
                    }
                }
                nodeIndex++;
            }
        }
        return node;
    }

    /**
     * Get the node matching name.
     */
    public CbeNode getNode(String name) {
        CbeNode target = null;

        if( name != null ) {
            // If several nodes share the name, findAny may return any one of them.
            Optional<CbeNode> result = nodes.stream().filter(node -> name.equals(node.getName())).findAny();
            if( result.isPresent() ) {
                target = result.get();
            }
        }
        return target;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * Returns the number of nodes with the particular status.
     */
    public long getNodeCount(CbeStatus stat) {
        long count = nodes.stream().filter(node -> node.getStatus() == stat).count();
        return count;
    }

    @XmlElementWrapper(name="nodes")
    @XmlElement(name="cbeNode")
    public List<CbeNode> getNodes() {
        // Returns the stored list itself, so changes the caller makes show up in this object.
        return nodes;
    }

    public void setNodes(List<CbeNode> nodes) {
        // Keeps the given list as it is rather than a copy of it.
        this.nodes = nodes;
    }

    /**
     * Returns xml representing the current object.
     */
    public String toXML() {
        // A new JAXBContext is built on every call. On a marshalling error the method logs a
        // warning and returns null.
        String result = null;
        try {
            StringWriter sw = new StringWriter();
            
            JAXBContext jaxbContext = JAXBContext.newInstance(Cbe.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(this, sw);
            result = sw.toString();
        }
        catch(JAXBException ex) {
            LOG.warn("Could not write object to xml: " + ex.getMessage());
        }
        
        return result;
    }
}
