/*
 * Rewrites parsed XML documents according to a rule dictionary loaded once from the file path
 * configured under POST_READER_DICTIONARY. getInstance creates the single instance on first call,
 * and its constructor parses the dictionary, where readRules turns each rule element into a
 * ReaderRule. validate passes a document to applyXMLValidation, which hands each rule in file
 * order to applyAction. applyAction checks the rule's AND/OR XPath conditions and, when they hold,
 * renames, collapses, adds and copies elements in place on the same Document. If loading fails,
 * the rule list stays empty or holds only the rules read before the failure.
 */
package com.welrozo.utilities.commons.parser.validator.business;

import com.welrozo.utilities.commons.ConfigurationManager;
import com.welrozo.utilities.commons.SimpleEvaluator;
import com.welrozo.utilities.commons.logger.MyLoggerFactory;
import com.welrozo.utilities.commons.parser.Constants;
import com.welrozo.utilities.commons.parser.validator.business.data.ReaderRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class PostReaderValidator {
    private static PostReaderValidator instance = null;
    private SAXBuilder requestBuilder;
    private XMLOutputter requestOutputter;
    private Document postReaderDoc;
    private SAXBuilder postReaderBuilder;
    private SimpleEvaluator simpleEvaluator;
    /**
     * Filled only by readRules during construction and read on every validate call; an empty list
     * means documents are returned untouched.
     */
    private List<ReaderRule> rulesList = new ArrayList<ReaderRule>();

    /**
     * Creates the instance only on the first call, so the dictionary is read once and later edits
     * to the file are not seen.
     */
    public static PostReaderValidator getInstance() {
        if (instance == null) {
            instance = new PostReaderValidator();
        }
        return instance;
    }

    private PostReaderValidator() {
        this.requestBuilder = new SAXBuilder(false);
        this.requestOutputter = new XMLOutputter();
        this.simpleEvaluator = new SimpleEvaluator();
        final String XML_PATH = ConfigurationManager.getInstance().getValue(Constants.CONFIG_PARAM.PATH.POST_READER_DICTIONARY);

        try {
            postReaderBuilder = new SAXBuilder(false);
            // Turns off XML Schema validation in the parser, so the dictionary is only checked for
            // being well formed.
            postReaderBuilder.setFeature( "http://apache.org/xml/features/validation/schema", false );
            this.postReaderDoc = postReaderBuilder.build(XML_PATH);
            // Any exception here, including a bad path or a rule without its action or where
            // element, is caught below; rules already added stay in rulesList and the remaining
            // ones are lost.
            this.readRules(postReaderDoc);
        } catch (Exception e) {
            MyLoggerFactory.getAPILogger().error("Loading rules disctionary faild" , e);
        }

    }

    /**
     * Expects root, then rules elements, then rule elements of any name, each with action and
     * where children. getChild returns null when action or where is missing, so the next
     * getChildren call throws and stops the whole load. Within one rule, a repeated rename,
     * add_childs or copy path overwrites the earlier entry for that path.
     */
    private void readRules(Document rulesDoc) throws JDOMException, IOException, ClassNotFoundException {

        List<Element> rulesEls = rulesDoc.getRootElement().getChildren("rules");
        for (Element rulesEl : rulesEls) {

            List<Element> ruleEls = rulesEl.getChildren();
            for (Element ruleEl : ruleEls) {

                ReaderRule tempRule = new ReaderRule();

                Element actionEl = ruleEl.getChild("action");
                List<Element> actionRenameEls = actionEl.getChildren("rename");
                for (Element actionRenameEl: actionRenameEls) {
                    // Maps a path to the new element name, e.g. <rename
                    // xml_path="//old">new</rename> stores //old mapped to new.
                    tempRule.getActionRename().put(actionRenameEl.getAttributeValue("xml_path"), actionRenameEl.getValue());
                }

                List<Element> actionGetChildsEls = actionEl.getChildren("get_childs");
                for (Element actionGetChildsEl: actionGetChildsEls) {
                    tempRule.getActionGetChilds().add(actionGetChildsEl.getAttributeValue("xml_path"));
                }

                // each child value is "name,attr1,attr2,..."
                List<Element> actionAddChildsEls = actionEl.getChildren("add_childs");
                for (Element actionAddChildsEl: actionAddChildsEls) {
                    List<String[]> tempArr = new ArrayList<String[]>();
                    for (Element childEl: (List<Element>)actionAddChildsEl.getChildren("child")) {
                        // Example: the value "item,id,type" becomes {"item","id","type"}, and
                        // applyAction later adds <item id="" type=""/> where no item child exists;
                        // whitespace around the commas is kept as part of the names.
                        tempArr.add(childEl.getValue().split(","));
                    }
                    // actionAddChilds is a ConcurrentHashMap, so a missing xml_path attribute
                    // gives a null key that throws here and aborts loading.
                    tempRule.getActionAddChilds().put(actionAddChildsEl.getAttributeValue("xml_path"), tempArr);
                }

                List<Element> actionCopyEls = actionEl.getChildren("copy");
                for (Element actionCopyEl: actionCopyEls) {
                    // Keyed by the source path, so two copies from the same source keep only the
                    // last target.
                    tempRule.getActionCopy().put(actionCopyEl.getAttributeValue("from_xml_path"), actionCopyEl.getAttributeValue("to_xml_path"));
                }

                Element whereEl = ruleEl.getChild("where");
                List<Element> whereAndEls = whereEl.getChildren("and");
                for (Element whereAndEl: whereAndEls) {
                    tempRule.getWhereAnd().add(whereAndEl.getAttributeValue("xml_path"));
                }

                List<Element> whereOrEls = whereEl.getChildren("or");
                for (Element whereOrEl: whereOrEls) {
                    tempRule.getWhereOr().add(whereOrEl.getAttributeValue("xml_path"));
                }

                this.rulesList.add(tempRule);
            }
        }

    }

    /**
     * Returns the same Document object it was given; rules edit it in place, so if an exception
     * escapes part-way the caller still receives the changes already made.
     */
    public Document validate(Document document) {
        if (this.rulesList.size() > 0) {
            try {
                document = this.applyXMLValidation(document);
            } catch (Exception e) {
                MyLoggerFactory.getAPILogger().warn("Validate information couldn't be started");
            }
        }
        return document;
    }

    private Document applyXMLValidation(Document document) {

        // Rules run in list order against one document, so each later rule's conditions and paths
        // see the renames and additions of earlier ones.
        for (ReaderRule rule : this.rulesList) {
            this.applyAction(rule, document);
        }

        return document;
    }

    private Document applyAction(ReaderRule rule, Document document) {
        // Starts true, so a rule with no conditions always runs its actions; a rule with only OR
        // conditions starts false, so it runs only when one of them holds.
        boolean conditionsEval = rule.getWhereOr().isEmpty() || !rule.getWhereAnd().isEmpty();
        String tempVal = null;
        // An AND path counts as met when it selects at least one element; an empty path, or one
        // that throws (logged), counts as not met.
        for (String and : rule.getWhereAnd()) {
            try {
                if (!and.equals("")) {
                    XPath xpath = XPath.newInstance(and);
                    // The cast assumes the XPath selects an element; an attribute or text result
                    // throws, is logged and counts as not met.
                    Element tempElement = (Element) xpath.selectSingleNode(document);
                    if (tempElement != null) {
                        conditionsEval &= true;
                    } else {
                        conditionsEval &= false;
                    }
                } else {
                    conditionsEval &= false;
                }
            } catch (Exception e) {
                MyLoggerFactory.getAPILogger().warn("Evaluating 'And' condition contains error", e);
                conditionsEval &= false;
            }
        }

        // A matching OR path sets the result true even after an AND path failed, while an empty OR
        // string forces false until a later OR path matches. Example: AND //a missing gives false,
        // then OR //b found gives true. An OR path that throws is logged and leaves the result
        // unchanged.
        for (String or : rule.getWhereOr()) {
            try {
                if (!or.equals("")) {
                    XPath xpath = XPath.newInstance(or);
                    Element tempElement = (Element) xpath.selectSingleNode(document);
                    if (tempElement != null) {
                        conditionsEval |= true;
                    } else {
                        conditionsEval |= false;
                    }
                } else {
                    conditionsEval &= false;
                }
            } catch (Exception e) {
                MyLoggerFactory.getAPILogger().warn("Evaluating 'Or' condition contains error", e);
            }
        }

        // Actions run in a fixed order of rename, get_childs, add_childs, then copy, so paths in
        // later steps must use names produced by earlier ones.
        if (conditionsEval) {
            for (String key : rule.getActionRename().keySet()) {
                try {
                    if (!key.equals("")) {
                        XPath xpath = XPath.newInstance(key);
                        // Every matched node is renamed; a match that is not an element makes the
                        // loop's cast throw, which is logged and skips the remaining matches for
                        // that path.
                        List<Element> tempElements = xpath.selectNodes(document);
                        for (Element element: tempElements) {
                            if (element != null) {
                                element.setName(rule.getActionRename().get(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLoggerFactory.getAPILogger().warn("Apply rename action faild");
                }
            }

            // replaces the element's content with the name of its first child
            for (String key : rule.getActionGetChilds()) {
                try {
                    if (!key.equals("")) {
                        XPath xpath = XPath.newInstance(key);
                        List<Element> tempElements = xpath.selectNodes(document);
                        for (Element element: tempElements) {
                            if (element != null && element.getChildren().size() > 0) {
                                tempVal = ((Element) element.getChildren().get(0)).getName();
                                // removeContent clears child elements and text but keeps the
                                // element's attributes; example: <status><active/></status>
                                // becomes <status>active</status>.
                                element.removeContent();
                                element.setText(tempVal);
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLoggerFactory.getAPILogger().warn("Apply get childs action faild");
                }
            }

            // Iteration follows ConcurrentHashMap order, not the order of the dictionary.
            for (String key : rule.getActionAddChilds().keySet()) {
                try {
                    if (!key.equals("")) {
                        XPath xpath = XPath.newInstance(key);
                        List<Element> tempElements = xpath.selectNodes(document);
                        for (Element element: tempElements) {
                            for (int i = 0; i < rule.getActionAddChilds().get(key).size(); i++) {
                                // Matches by the first field only; an existing child with that
                                // name is left as it is, and the listed attributes are not added
                                // to it.
                                Element tempElement = element.getChild(rule.getActionAddChilds().get(key).get(i)[0]);
                                if (tempElement == null) {
                                    tempElement = new Element(rule.getActionAddChilds().get(key).get(i)[0]);
                                    if (rule.getActionAddChilds().get(key).get(i).length > 1) {
                                        for (int j = 1; j < rule.getActionAddChilds().get(key).get(i).length; j++) {
                                            tempElement.setAttribute(rule.getActionAddChilds().get(key).get(i)[j], "");
                                        }
                                    }
                                    element.addContent(tempElement);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLoggerFactory.getAPILogger().warn("Apply add child action faild");
                }
            }

            Element tempElement = null;
            for (String key : rule.getActionCopy().keySet()) {
                try {
                    if (!key.equals("")) {
                        XPath xpath = XPath.newInstance(key);
                        // Only the first node matched by the source path is used; nothing is
                        // copied when it matches nothing.
                        tempElement = (Element) xpath.selectSingleNode(document);
                        if (tempElement != null) {
                            xpath = XPath.newInstance(rule.getActionCopy().get(key));
                            List<Element> tempElements = xpath.selectNodes(document);
                            for (Element element: tempElements) {
                                // Appends a new element with the source's name and a clone of its
                                // content to each target, without the source's attributes.
                                // Example: source <b x="1"><c/>t</b> adds <b><c/>t</b> under each
                                // target.
                                element.addContent(new Element(tempElement.getName()).setContent(tempElement.cloneContent()));
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLoggerFactory.getAPILogger().warn("Apply add child action faild");
                }
            }
            tempElement = null;
        }

        tempVal = null;
        return document;
    }

    @Override
    protected void finalize() throws Throwable {
        this.requestBuilder = null;
        this.requestOutputter = null;
        this.postReaderDoc = null;
        this.postReaderBuilder = null;
        this.simpleEvaluator = null;
        this.rulesList = null;
    }
}
