package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.RspecLoginService;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A node element of an RSpec: {@code <node client_id component_manager_id ...>}. */
public class FXRspecNode implements RspecNode {
    private final Element element;
    private final List<ExperimentCommand> commands = new ArrayList<>();
    private final ObservableList<RspecLoginService> loginServices = FXCollections.observableArrayList();
    private final List<FXRspecInterface> interfaces = new ArrayList<>();
    private static final String EMULAB_NS = "http://www.protogeni.net/resources/rspec/ext/emulab/1";

    FXRspecNode(Element element) {
        this.element = element;
        FXModelRspec.children(element, "interface").forEach(i -> interfaces.add(new FXRspecInterface(i)));
        for (Element services : FXModelRspec.children(element, "services")) {
            for (Element login : FXModelRspec.children(services, "login")) {
                String port = login.getAttribute("port");
                loginServices.add(new RspecLoginService(login.getAttribute("authentication"), login.getAttribute("hostname"),
                        port.isEmpty() ? 22 : Integer.parseInt(port), login.getAttribute("username")));
            }
        }
    }

    private String attribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    @Override
    public String getClientId() {
        return attribute("client_id");
    }

    /** The client id, unique within an RSpec. */
    public String getUniqueId() {
        return getClientId();
    }

    @Override
    public GeniUrn getComponentManagerId() {
        return GeniUrn.parse(attribute("component_manager_id"));
    }

    public String getComponentId() {
        return attribute("component_id");
    }

    public String getSliverTypeName() {
        List<Element> sliverTypes = FXModelRspec.children(element, "sliver_type");
        return sliverTypes.isEmpty() ? null : sliverTypes.get(0).getAttribute("name");
    }

    public void setSliverTypeName(String sliverTypeName) {
        List<Element> sliverTypes = FXModelRspec.children(element, "sliver_type");
        Element sliverType = sliverTypes.isEmpty() ? (Element) element.appendChild(element.getOwnerDocument().createElementNS(element.getNamespaceURI(), "sliver_type")) : sliverTypes.get(0);
        sliverType.setAttribute("name", sliverTypeName);
    }

    public List<FXRspecInterface> getInterfaces() {
        return interfaces;
    }

    /** Whether the node asks for a public control IP: {@code <emulab:routable_control_ip/>}. */
    public boolean getRoutableControlIp() {
        return element.getElementsByTagNameNS(EMULAB_NS, "routable_control_ip").getLength() > 0;
    }

    public void setRoutableControlIp(boolean routableControlIp) {
        NodeList present = element.getElementsByTagNameNS(EMULAB_NS, "routable_control_ip");
        if (routableControlIp && present.getLength() == 0) {
            element.appendChild(element.getOwnerDocument().createElementNS(EMULAB_NS, "emulab:routable_control_ip"));
        }
        while (!routableControlIp && present.getLength() > 0) {
            present.item(0).getParentNode().removeChild(present.item(0));
        }
    }

    public List<ExperimentCommand> getCommands() {
        return commands;
    }

    public ObservableList<RspecLoginService> getLoginServices() {
        return loginServices;
    }
}
