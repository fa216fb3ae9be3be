package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;
import be.zalbera.ilabt.jfed.rspec.parser.extensions.UserSpecParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

/** Builds the list of users and SSH keys that get access to an experiment's nodes. */
public class UserSpecHelper {
    private UserSpecHelper() { }

    /**
     * The logged in user with the model's user keys, merged with the users the RSpec lists in its
     * jfed-ssh-keys user-list extension (if it has one).
     */
    public static List<UserSpec> getMergedUserSpecs(GeniUserProvider geniUserProvider, EasyModel easyModel, ModelRspec modelRspec) throws Exception {
        List<UserSpec> own = new ArrayList<>();
        // Copies the model's keys, so later changes to the model do not change this spec. The
        // logged in user is always first.
        own.add(new UserSpec(geniUserProvider.getLoggedInGeniUser().getUserUrn().getValue(), new ArrayList<>(easyModel.getUserKeys())));
        XMLInputFactory xif = XMLInputFactory.newFactory();
        // External entities are turned off, so parsing the RSpec does not read outside files or
        // URLs.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLEventReader reader = xif.createXMLEventReader(new StringReader(modelRspec.toXml()));
        while (reader.hasNext()) {
            XMLEvent e = reader.nextEvent();
            // Only the first user-list element counts. The parser reads on from the same reader.
            if (e.isStartElement() && e.asStartElement().getName().equals(RspecXmlConstants.Q_JFEDSSH_USER_LIST)) {
                return mergeUserSpecs(own, UserSpecParser.parseJfedSshUserList(e.asStartElement(), reader));
            }
        }
        // No user-list extension: just the logged in user.
        return own;
    }

    /**
     * One UserSpec per user URN, in order of first appearance, with the keys of both lists
     * (each key once). A null first list counts as empty.
     */
    public static List<UserSpec> mergeUserSpecs(List<UserSpec> first, List<UserSpec> second) {
        Map<String, List<String>> keysByUser = new LinkedHashMap<>();
        List<UserSpec> all = new ArrayList<>();
        if (first != null) {
            all.addAll(first);
        }
        // The second list must not be null.
        all.addAll(second);
        for (UserSpec userSpec : all) {
            // Keyed by the exact URN text, so a URN written two ways counts as two users.
            List<String> keys = keysByUser.computeIfAbsent(userSpec.getUrn(), urn -> new ArrayList<>());
            for (String key : userSpec.getSshKey()) {
                // Keeps first-seen key order. Example: first [u1: k1], second [u2: k2, u1: k1, k3]
                // gives [u1: k1 k3, u2: k2].
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        List<UserSpec> res = new ArrayList<>();
        keysByUser.forEach((urn, keys) -> res.add(new UserSpec(urn, keys)));
        return res;
    }
}
