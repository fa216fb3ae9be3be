/*
 * Shows a dialog for starting an experiment run, either in a new slice or by reusing an active
 * slice chosen by name. The constructor loads the layout from FXML with this object as both root
 * and controller. It then fills the duration lists from defaults or a startup parameter, wires the
 * listeners, and asks for the user authority's version info in the background. Typing a name that
 * matches an active slice locks the project choice and shows that slice's remaining time. Any
 * other name unlocks project selection, which is read from the model or fetched through the
 * high-level controller. Starting goes through checkAndStartExperiment, which validates the input
 * before startExperiment builds an Experiment and registers a view controller under its slice URN.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.StartupParameters;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewControllerFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ExperimentRestoreInformation;
import be.zalbera.ilabt.jfed.highlevel.controller.HighLevelController;
import be.zalbera.ilabt.jfed.highlevel.model.EasyModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import org.controlsfx.control.ButtonBar;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the dialog's content pane and as the FXML controller; the dialog only appears once
 * showDialog is called.
 */
public class CreateSliceDialog extends GridPane {
  private final static Logger LOG = LoggerFactory.getLogger(CreateSliceDialog.class);

  private final static String CREATE_SLICE_FXML = "CreateSliceDialog.fxml";
  /**
   * Slices that expire within this margin of now are left out of the reusable names, so a reused
   * slice has at least a minute left.
   */
  private final static Duration MINIMUM_SLICE_DURATION = Duration.ofMinutes(1);
  /**
   * The days list holds 0 to MAX_DURATION_DAYS - 1, so 99 is the largest selectable day count.
   */
  private final static int MAX_DURATION_DAYS = 100;
  private final RequestRspecSource requestRspecSource;
  private final HighLevelController hlc;
  /**
   * Fetched once in the constructor; reusing an existing slice needs its result, since it tells
   * whether sliver registration is supported.
   */
  private final HighLevelController.UserAuthorityGetVersionTask getVersionTask;
  /**
   * Maps slice name to active slice, filled by getActiveSliceNames; a name typed into the text
   * field counts as "reuse" exactly when it is a key here.
   */
  private final Map<String, Slice> slices = new HashMap<>();
  private final GeniUserProvider geniUserProvider;
  private final EasyModel easyModel;
  private final AuthorityListModel authorityListModel;
  private final AuthorityFinder authorityFinder;
  private final ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers;
  private final ExperimentViewControllerFactory experimentViewControllerFactory;
  private final StartupParameters startupParameters;
  @FXML
  protected TextField nameTextField;
  @FXML
  protected Button showExistingSlicesButton;
  @FXML
  protected ComboBox<Integer> hoursComboBox;
  @FXML
  protected ComboBox<Integer> minutesComboBox;
  @FXML
  protected ComboBox<Integer> daysComboBox;
  @FXML
  protected Label subAuthLabel;
  @FXML
  protected CheckBox subAuthCheckBox;
  @FXML
  protected ProgressBar subAuthFetchProgressBar;
  @FXML
  protected ComboBox<String> subAuthComboBox;
  @FXML
  protected Button refreshSubAuthButton;
  @FXML
  protected CheckBox includeSshKeys;
  /**
   * Default duration is 0 days, 2 hours, 0 minutes; these values are restored into the combo boxes
   * whenever expiration editing is enabled.
   */
  private int userSetDays = 0;
  private int userSetHours = 2;
  private int userSetMinutes = 0;
  private final Dialog dialog;
  /**
   * Drives the error markers on the name field; checkAndStartExperiment reads its overall invalid
   * state before starting.
   */
  private final ValidationSupport validationSupport = new ValidationSupport();

  public CreateSliceDialog(RequestRspecSource requestRspecSource,
                           HighLevelController hlc,
                           GeniUserProvider geniUserProvider,
                           EasyModel easyModel,
                           ObservableMap<GeniUrn, ExperimentViewController> experimentViewControllers,
                           ExperimentViewControllerFactory experimentViewControllerFactory,
                           AuthorityListModel authorityListModel,
                           AuthorityFinder authorityFinder,
                           StartupParameters startupParameters) {
    this.requestRspecSource = requestRspecSource;
    this.hlc = hlc;
    this.geniUserProvider = geniUserProvider;
    this.easyModel = easyModel;
    this.authorityListModel = authorityListModel;
    this.authorityFinder = authorityFinder;
    this.experimentViewControllers = experimentViewControllers;
    this.experimentViewControllerFactory = experimentViewControllerFactory;
    this.startupParameters = startupParameters;

    // setRoot and setController must both precede load so the FXML builds into this GridPane and
    // injects the @FXML fields; every later use of those fields depends on a successful load.
    final URL location = CreateSliceDialog.class.getResource(CREATE_SLICE_FXML);
    final FXMLLoader loader = new FXMLLoader(location);
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // slice_duration is a count of minutes and must be at least 120. For example, 1530 splits into
    // 30 minutes, 25 hours, then 1 hour and 1 day. Days are capped at the last entry of the days list.
    if (startupParameters.contains(StartupParameters.PARAM_SLICE_DURATION)) {
      try {
        int defaultSliceDuration = Integer.parseInt(startupParameters.getValue(StartupParameters.PARAM_SLICE_DURATION));
        if (defaultSliceDuration >= 2 * 60) {
          userSetMinutes = defaultSliceDuration % 60;
          defaultSliceDuration /= 60;
          userSetHours = defaultSliceDuration % 24;
          userSetDays = Math.min(defaultSliceDuration / 24, MAX_DURATION_DAYS - 1);
        } else {
          LOG.warn("Cannot set the default slice duration to less than two hours!");
        }
      } catch (NumberFormatException ex) {
        LOG.warn("Could not parse default slice duration: ignoring!", ex);
      }
    }

    // Each list holds the integers 0..n-1, so the item at index i equals i and selecting by index
    // selects that value.
    daysComboBox.getItems().addAll(IntStream.range(0, MAX_DURATION_DAYS).boxed().collect(Collectors.toList()));
    daysComboBox.getSelectionModel().select(userSetDays);

    hoursComboBox.getItems().addAll(IntStream.range(0, 24).boxed().collect(Collectors.toList()));
    hoursComboBox.getSelectionModel().select(userSetHours);

    minutesComboBox.getItems().addAll(IntStream.range(0, 60).boxed().collect(Collectors.toList()));
    // Shows minutes with two digits, so 5 is displayed as "05"; fromString parses the text back
    // into a number.
    minutesComboBox.setConverter(new StringConverter<Integer>() {
      @Override
      public String toString(Integer integer) {
        return String.format("%02d", integer);
      }

      @Override
      public Integer fromString(String s) {
        return Integer.parseInt(s);
      }
    });
    minutesComboBox.getSelectionModel().select(userSetMinutes);

    // The validator runs again whenever the field's text changes, keeping the error marker current
    // as the user types.
    validationSupport.registerValidator(nameTextField, false, sliceNameValidator);
    // getActiveSliceNames also fills the slices map, which must happen before the name listener
    // below starts consulting it.
    TextFields.bindAutoCompletion(nameTextField, getActiveSliceNames());
    // Checking the box loads or fetches the project list; unchecking clears it and disables the
    // project controls.
    subAuthCheckBox.selectedProperty().addListener((InvalidationListener) observable -> {
      if (subAuthCheckBox.isSelected()) {
        enableSubAuthoritiesList();
      } else {
        disableSubAuthoritiesList();
      }
    });

    // Starts in new-slice mode, which sets up the project controls and may start a fetch of the
    // project names.
    enableSliceDetailsEditing();
    // On each text change, a name found in slices switches to the fixed details of that slice, and
    // any other name returns to new-slice editing.
    InvalidationListener sliceNameInvalidationListener = new InvalidationListener() {
      @Override
      public void invalidated(Observable observable) {
        String sliceName = nameTextField.getText();
        if (slices.containsKey(sliceName)) {
          showFixedSliceDetails(slices.get(sliceName));
        } else {
          enableSliceDetailsEditing();
        }
      }
    };
    nameTextField.textProperty().addListener(sliceNameInvalidationListener);

    // Pressing Enter in the name field runs the same checks as the start button.
    nameTextField.setOnAction(event -> checkAndStartExperiment(event));

    // Deferred to a later pulse of the FX thread so focus is requested after the dialog content is
    // in place.
    Platform.runLater(() -> nameTextField.requestFocus());

    // The dialog has no owner window; its start action runs checkAndStartExperiment and does not
    // close the dialog itself, because startExperiment hides it only after the checks pass.
    dialog = new Dialog(null, "Start an experiment run");
    dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.PLAY, Color.GREEN));
    dialog.setMasthead("Enter experiment run details");
    dialog.setContent(this);
    dialog.setResizable(false);

    final Action startExperimentAction = new DialogAction("Start Experiment", ButtonBar.ButtonType.OK_DONE, false, false, true, this::checkAndStartExperiment);
    dialog.getActions().setAll(startExperimentAction, Dialog.ACTION_CANCEL);

    // Submitted only when unknown, so the result may already be there by the time the user reuses
    // a slice.
    getVersionTask = this.hlc.getUserAuthorityGetVersionTask();
    if (!getVersionTask.isKnown()) {
      LOG.debug("CreateSliceDialog: getVersion not known. Requesting.");
      this.hlc.submitTask(getVersionTask);
    }

    // only show 'include ssh keys' when it works!
    includeSshKeys.managedProperty().bind(includeSshKeys.visibleProperty());
    // Binding managed to visible makes the hidden checkbox take no layout space; it is shown only
    // for one specific top-level authority.
    SfaAuthority userAuthority = this.geniUserProvider.getLoggedInGeniUser().getUserAuthority();
    boolean canRequestProjectMemberSshKeys = false;
    // The flag can only become true when the user authority has at least one URL entry, because
    // the authority test sits inside this loop.
    for (Map.Entry<ServerType, URL> e : userAuthority.getUrls().entrySet()) {
      if (userAuthority.getUrn().getEncodedTopLevelAuthority_withoutSubAuth().equals("ch.geni.net")) {
        // TODO query the API instead?
        canRequestProjectMemberSshKeys = true;
      }
    }
    // When shown, the option starts checked; when hidden, it stays unchecked, so startExperiment
    // passes false.
    includeSshKeys.setVisible(canRequestProjectMemberSshKeys);
    includeSshKeys.setSelected(canRequestProjectMemberSshKeys);
  }

  /**
   * Builds a fresh name list on each call and adds or replaces entries in slices by name, so a
   * later slice with the same name wins.
   */
  private ObservableList<String> getActiveSliceNames() {
    ObservableList<String> sliceNames = FXCollections.observableArrayList();
    for (Slice slice : easyModel.getSlices()) {
      LOG.debug("CreateSliceDialog slice list checks " + slice.getUrnString() + " exp=" + slice.getExpirationDate());
      // A slice with no expiration date is always kept; for example, one expiring in 30 seconds is
      // skipped (30s ≤ 1 min), while one expiring in 90 seconds is kept.
      if (slice.getExpirationDate() != null && Duration.between(Instant.now(), slice.getExpirationDate()).compareTo(MINIMUM_SLICE_DURATION) <= 0) {
        LOG.debug("CreateSliceDialog skips slice " + slice.getUrnString() + " because duration is less than " + MINIMUM_SLICE_DURATION + "   (duration=" + Duration.between(Instant.now(), slice.getExpirationDate()) + ")");
        continue;
      }
      sliceNames.add(slice.getName());
      slices.put(slice.getName(), slice);
    }
    return sliceNames;
  }

  /**
   * These flags make each enable or disable method a no-op when called twice in a row.
   */
  private boolean sliceExpirationEditingEnabled = false;
  private boolean sliceDetailsEditingEnabled = false;
  /**
   * Copies all three combo values into the userSet fields so the chosen duration is remembered
   * between changes.
   */
  private final InvalidationListener expirationDateTimeInvalidationListener = new InvalidationListener() {
    @Override
    public void invalidated(Observable observable) {
      userSetDays = daysComboBox.getValue();
      userSetHours = hoursComboBox.getValue();
      userSetMinutes = minutesComboBox.getValue();
    }
  };

  /**
   * Sets the sub-authority controls back up according to what the model supports, which undoes the
   * disabling done by disableSliceDetailsEditing.
   */
  private void enableSliceDetailsEditing() {
    if (sliceDetailsEditingEnabled) {
      // already enabled
      return;
    }

    initializeSubAuthorities();

    sliceDetailsEditingEnabled = true;
  }

  /**
   * Locks the project choice, since a reused slice already belongs to a fixed sub-authority.
   */
  private void disableSliceDetailsEditing() {
    if (!sliceDetailsEditingEnabled) {
      // already disabled
      return;
    }

    subAuthCheckBox.setDisable(true);
    subAuthComboBox.setDisable(true);

    sliceDetailsEditingEnabled = false;
  }

  /**
   * Restores the remembered duration before attaching the listener, so that restoring does not
   * count as a user change.
   */
  private void enableSliceExpirationEditing() {
    if (sliceExpirationEditingEnabled) {
      // already enabled
      return;
    }

    daysComboBox.setDisable(false);
    hoursComboBox.setDisable(false);
    minutesComboBox.setDisable(false);
    daysComboBox.setValue(userSetDays);
    hoursComboBox.setValue(userSetHours);
    minutesComboBox.setValue(userSetMinutes);

    daysComboBox.valueProperty().addListener(expirationDateTimeInvalidationListener);
    hoursComboBox.valueProperty().addListener(expirationDateTimeInvalidationListener);
    minutesComboBox.valueProperty().addListener(expirationDateTimeInvalidationListener);
    sliceExpirationEditingEnabled = true;
  }

  /**
   * Detaches the listener before disabling, so values shown afterwards do not overwrite the
   * remembered duration.
   */
  private void disableSliceExpirationEditing() {
    if (!sliceExpirationEditingEnabled) {
      // already disabled
      return;
    }

    daysComboBox.valueProperty().removeListener(expirationDateTimeInvalidationListener);
    hoursComboBox.valueProperty().removeListener(expirationDateTimeInvalidationListener);
    minutesComboBox.valueProperty().removeListener(expirationDateTimeInvalidationListener);

    daysComboBox.setDisable(true);
    hoursComboBox.setDisable(true);
    minutesComboBox.setDisable(true);

    sliceExpirationEditingEnabled = false;
  }

  /**
   * Mirrors an existing slice in the form: its sub-authority (or none) and the time it still has
   * left.
   */
  private void showFixedSliceDetails(Slice slice) {
    if (sliceDetailsEditingEnabled) {
      disableSliceDetailsEditing();
    }
    // Runs before the values below are set, so the listener is already attached and the slice's
    // remaining time also becomes the remembered duration.
    enableSliceExpirationEditing();

    if (slice.getSubAuthorityName() != null) {
      subAuthCheckBox.setSelected(true);
      subAuthComboBox.setValue(slice.getSubAuthorityName());
    } else {
      subAuthCheckBox.setSelected(false);
      subAuthComboBox.setValue(null);
    }
    if (slice.getExpirationDate() != null) {
      // Splits the remaining minutes; for example, 1625 minutes gives 5 minutes, then 27 hours,
      // which is 3 hours and 1 day.
      Duration duration = Duration.between(Instant.now(), slice.getExpirationDate());
      long time = duration.toMinutes();
      minutesComboBox.setValue((int) (time % 60));
      time /= 60;
      hoursComboBox.setValue((int) (time % 24));
      time /= 24;
      daysComboBox.setValue((int) time);
    }
  }

  /**
   * Returns 8 for XML-based requests; otherwise it starts from 10 and lowers the limit to fit a
   * hostname budget of 60 characters when some nodes are managed by authorities of two specific
   * types.
   */
  private int getMaximumSliceNameLength() {
    if (requestRspecSource.isXmlBased()) {
      // XML based requests get a fixed limit
      return 8;
    }

    // Keeps only nodes whose component manager URN resolves to an authority of either type; nodes
    // with no URN or no matching authority are ignored.
    List<RspecNode> emulabBasedNodes = ((FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX)).getNodes().stream().filter((FXRspecNode rspecNode) -> {
      GeniUrn compManId = rspecNode.getComponentManagerId();
      if (compManId == null) {
        return false;
      } else {
        SfaAuthority nodeAuth = authorityFinder.findByUrn(compManId, AuthorityFinder.Purpose.CREATE_SLIVER);
        if (nodeAuth == null) {
          return false;
        } else {
          return nodeAuth.isType("emulab") || nodeAuth.isType("instageni");
        }
      }
    }).collect(Collectors.toList());

    LOG.debug("getMaximumSliceNameLength() emulabBasedNodes.size()=" + emulabBasedNodes.size());
    int res = 10;
    if (!emulabBasedNodes.isEmpty()) {
      // Uses the longest client id plus its testbed's top-level authority length; for example,
      // "node0" (5) with a 15-character authority gives 20.
      int nodeNameAndTestBedAuthorityLength = emulabBasedNodes.stream().mapToInt(rspecNode -> {
        int totalLength = 0;

        if (rspecNode.getClientId() != null) {
          totalLength += rspecNode.getClientId().length();
        }
        if (rspecNode.getComponentManagerId() != null) {
          totalLength += rspecNode.getComponentManagerId().getEncodedTopLevelAuthority().length();
        }
        return totalLength;
      }).max().orElse(15);

      String userTld = geniUserProvider.getLoggedInGeniUser().getUserAuthority().getUrn().getEncodedTopLevelAuthority();

      // Example: with a longest node total of 40 and a 15-character user authority, 60 - 40 - 15 =
      // 5, which replaces the default of 10; with a total of 20 the result, 25, does not.
      final int MAX_TOTAL_HOSTNAME_LEN = 60;

      int maxLength = MAX_TOTAL_HOSTNAME_LEN;
      maxLength -= nodeNameAndTestBedAuthorityLength;
      maxLength -= userTld.length();

      // The limit is only ever lowered, and it can reach zero or below when node names are long.
      if (maxLength < res) {
        res = maxLength;
      }
    }

    LOG.debug("getMaximumSliceNameLength() res=" + res);
    return res;
  }

  /**
   * Collects every problem instead of stopping at the first: a length error and one error per
   * disallowed character.
   */
  private final Validator<String> sliceNameValidator = (control, sliceName) -> {
    final ValidationResult result = new ValidationResult();
    if (sliceName == null) {
      result.add(ValidationMessage.error(control, "Slice name cannot be empty!"));
      return result;
    }

    // The length check is computed on each call, because it depends on the current request and its
    // nodes.
    if (sliceName.length() == 0) {
      // empty name
      result.add(ValidationMessage.error(control, "Slice name cannot be empty!"));
    } else {
      // check name length
      int maxSliceNameLen = getMaximumSliceNameLength();
      // The message depends on the limit: above 5 it states the limit, at 0 or below it blames
      // node names, and from 1 to 5 it states the limit and suggests shorter node names.
      if (sliceName.length() > maxSliceNameLen) {
        if (maxSliceNameLen > 5) {
          result.add(ValidationMessage.error(control, String.format("Slice name cannot be longer than %d characters", maxSliceNameLen)));
        } else if (maxSliceNameLen <= 0) {
          result.add(ValidationMessage.error(control, String.format("Your nodes names are too long!Try to remove at least %d chars from the longest node name(s)", 3 - maxSliceNameLen)));
        } else {
          result.add(ValidationMessage.error(control, String.format("Slice name cannot be longer than %d characters. You can try to shorten node names to increase this limit.", maxSliceNameLen)));
        }
      }
    }

    // check chars
    for (char c : sliceName.toCharArray()) {
      // Only ASCII letters and digits pass; for example, "my-exp" gets one error for '-'.
      boolean validChar =
              (c >= 'a' && c <= 'z')
                      || (c >= 'A' && c <= 'Z')
                      || (c >= '0' && c <= '9');
      if (!validChar) {
        result.add(ValidationMessage.error(control, String.format("Slice name may not contain the character '%c'. Only characters [a-zA-Z0-9] are allowed", c)));
      }
    }

    return result;
  };

  /**
   * Handles three support modes: when sub-authorities are forbidden, every project control is
   * disabled and a placeholder item is shown; when mandatory, the box is checked and locked;
   * otherwise it is checked but may be unchecked.
   */
  private void initializeSubAuthorities() {
    if (easyModel.getSubAuthoritySupport() == UserAndSliceApiWrapper.SubAuthoritySupport.SUB_AUTHORITY_FORBIDDEN) {
      subAuthCheckBox.setSelected(false);
      subAuthCheckBox.setDisable(true);
      subAuthFetchProgressBar.setVisible(false);
      subAuthComboBox.setDisable(true);
      subAuthComboBox.setItems(FXCollections.observableArrayList("Not supported"));
      refreshSubAuthButton.setDisable(true);
    } else {
      subAuthCheckBox.setSelected(true);
      if (easyModel.getSubAuthoritySupport() == UserAndSliceApiWrapper.SubAuthoritySupport.SUB_AUTHORITY_MANDATORY) {
        subAuthCheckBox.setDisable(true);
      } else {
        subAuthCheckBox.setDisable(false);
      }
      enableSubAuthoritiesList();
    }
  }

  /**
   * Called directly or, after a fetch, on the FX thread; it fills the combo box from the model's
   * current names.
   */
  private void showSubAuthoritiesList() {
    // Guards against the user unchecking the box while a fetch was running; in that case the list
    // stays empty.
    if (!subAuthCheckBox.isSelected()) {
      LOG.warn("unexpected: showSubAuthoritiesList() called while subAuthCheckBox.isSelected()=" + !subAuthCheckBox.isSelected());
      return;
    }

    // Works on a copy, so sorting does not reorder the model's own list.
    List<String> subAuthNames = new ArrayList<>(easyModel.getSubAuthorityNames());
    assert subAuthNames != null;
    Collections.sort(subAuthNames);
    // The first name in alphabetical order is preselected, so a choice exists whenever the list is
    // non-empty.
    subAuthComboBox.setItems(FXCollections.observableList(subAuthNames));
    subAuthComboBox.setDisable(false);
    if (!subAuthComboBox.getItems().isEmpty()) {
      subAuthComboBox.getSelectionModel().selectFirst();
    }
    // With a mandatory sub-authority and no names, no slice can be created, so the user is told
    // right away instead of at start time.
    if (subAuthComboBox.getItems().isEmpty() && easyModel.getSubAuthoritySupport() == UserAndSliceApiWrapper.SubAuthoritySupport.SUB_AUTHORITY_MANDATORY) {
      // mandatory + contains no elements = impossible to create a slice
      // =>show an error to the user
      JFDialogs.create()
              .owner(null)
              .message("Selecting a project is mandatory for your experiment, but jFed did not receive any candidates. Please contact your support team.")
              .masthead("No projects available")
              .showError();
    }

    // Ends the fetching state begun in refreshSubAuthoritiesList.
    subAuthFetchProgressBar.setVisible(false);
    refreshSubAuthButton.setDisable(false);
  }

  /**
   * Clears both the selection and the items, so startExperiment and the checks see no project.
   */
  private void disableSubAuthoritiesList() {
    subAuthLabel.setDisable(true);
    subAuthComboBox.getSelectionModel().clearSelection();
    subAuthComboBox.getItems().clear();
    subAuthComboBox.setDisable(true);
    subAuthFetchProgressBar.setVisible(false);
    refreshSubAuthButton.setDisable(true);
  }

  /**
   * A missing or empty name list triggers a fetch; otherwise the names already known are shown.
   */
  private void enableSubAuthoritiesList() {
    subAuthLabel.setDisable(false);

    // show the known sub-authorities, or fetch them when none are known
    List<String> subAuthNames = easyModel.getSubAuthorityNames();
    if (subAuthNames == null || subAuthNames.isEmpty()) {
      refreshSubAuthoritiesList();
    } else {
      showSubAuthoritiesList();
    }
  }

  @FXML
  private void refreshSubAuthoritiesList() {
    subAuthComboBox.setItems(FXCollections.emptyObservableList());
    subAuthComboBox.setDisable(true);
    subAuthFetchProgressBar.setVisible(true);
    refreshSubAuthButton.setDisable(true);
    final HighLevelController.ListSubAuthoritiesTask listSubAuthoritiesTask = hlc.findSubAuthorities();
    // The callback ignores the task state, so the list is refreshed after success or failure;
    // runLater moves the UI update onto the FX thread.
    listSubAuthoritiesTask.addCallback((task, taskExecution, state) -> {
      Platform.runLater(this::showSubAuthoritiesList);
    });
    hlc.submitTask(listSubAuthoritiesTask);
  }

  public void showDialog() {
    dialog.show();
  }

  /**
   * Runs only after checkAndStartExperiment has passed; it hides the dialog first.
   */
  private void startExperiment() {
    dialog.hide();
    String sliceName = nameTextField.getText();
    // A project is used only while the box is checked.
    String subAuthName = subAuthCheckBox.isSelected() ? subAuthComboBox.getValue() : null;
    Instant expirationTime = getExpirationDateTime();

    Experiment experiment;
    final GeniUrn sliceUrn;
    // A name not in slices means a new slice, whose URN is built here from the user's authority.
    if (!slices.containsKey(sliceName)) {

      String topLevelAuthority = geniUserProvider.getLoggedInGeniUser().getUserAuthority().getUrn().getEncodedTopLevelAuthority();

      if (subAuthName != null) {
        topLevelAuthority += ":" + subAuthName;
      }

      // Example: authority "example.org" with project "proj" gives the authority part
      // "example.org:proj", type "slice", and the typed name.
      sliceUrn = GeniUrn.createGeniUrnFromEncodedParts(topLevelAuthority, "slice", sliceName);
      experiment = new Experiment(sliceName, subAuthName, requestRspecSource, null, expirationTime, includeSshKeys.isSelected());
    } else {
      // A reused slice is reset in the model, and its URN comes from the reset result.
      final Slice resetSlice = easyModel.resetSlice(slices.get(sliceName).getUrn());
      sliceUrn = resetSlice.getUrn();
      experiment = new Experiment(resetSlice, requestRspecSource, null, expirationTime, includeSshKeys.isSelected(), null);
    }
    // The new controller is stored under the slice URN in the shared observable map that the
    // caller passed in.
    experimentViewControllers.put(sliceUrn, experimentViewControllerFactory.createExperimentViewController(experiment));
  }

  /**
   * Returns null if any of the three lists has no selection.
   */
  private Instant getExpirationDateTime() {
    if (daysComboBox.getSelectionModel().isEmpty()
            || hoursComboBox.getSelectionModel().isEmpty()
            || minutesComboBox.getSelectionModel().isEmpty()) {
      return null;
    }

    // Adds the duration in the local time zone, plus 15 seconds; for example, 0 days, 2 hours, 0
    // minutes gives now + 2h + 15s.
    return ZonedDateTime.now().plusDays(daysComboBox.getSelectionModel().getSelectedItem())
            .plusHours(hoursComboBox.getSelectionModel().getSelectedItem())
            .plusMinutes(minutesComboBox.getSelectionModel().getSelectedItem())
            .plusSeconds(15) // small margin on top of the chosen duration
            .toInstant();
  }

  // Called when the start button is clicked, or when enter is pressed in the slice name field
  public void checkAndStartExperiment(ActionEvent actionEvent) {
    // Flow: general validation, then, for new names, a fresh name check and a project check; for
    // reused names, the version info and recovery-data checks.
    LOG.info("Trying to make a slice with sliceName '{}'", nameTextField.getText());

    // Covers the validation errors shown on the name field, except for the name of an existing
    // slice, which is reused whatever its name. New names are also validated again below.
    if (!slices.containsKey(nameTextField.getText()) && validationSupport.isInvalid()) {
      StringBuilder sb = new StringBuilder("The experiment run could not be started because of the following issue(s): \n");
      ValidationResult validationResult = validationSupport.getValidationResult();
      for (ValidationMessage validationMessage : validationResult.getMessages()) {
        sb.append("\t- ").append(validationMessage.getText()).append("\n");
      }

      dialog.shake();
      JFDialogs.create().message(sb.toString()).title("Experiment run creation failed").showWarning();
      return;
    }

    // A name from the active slices skips all name rules, because the slice already exists.
    final String sliceName = nameTextField.getText();
    if (!slices.containsKey(sliceName)) {
      // Runs the validator directly, so the check does not depend on when the validation support
      // last updated.
      final ValidationResult sliceNameValidationResult = sliceNameValidator.apply(nameTextField, sliceName);
      if (!sliceNameValidationResult.getMessages().isEmpty()) {
        dialog.shake();
        JFDialogs.create().message("The given name is invalid! Please adhere to the naming restrictions").title("Experiment run creation failed").showError();
        return;
      }

      // With the box checked, an empty selection means no project was chosen, for example when the
      // list is still loading or came back empty.
      if (subAuthCheckBox.isSelected() && subAuthComboBox.getSelectionModel().isEmpty()) {
        dialog.shake();
        JFDialogs.create().message("Please choose a project in which this experiment should be run!").title("Experiment run creation failed").showError();
        return;
      }
    } else {
      final Slice slice = slices.get(sliceName);

      // once the task has returned, check again (on the FX thread)
      if (!getVersionTask.isKnown()) {
        // If the task completes but the version is still unknown, the callback does nothing and
        // the start request ends here.
        getVersionTask.addCallback((task, failure, state) -> {
          if (getVersionTask.isKnown()) {
            Platform.runLater(() -> checkAndStartExperiment(actionEvent));
          }
        });
        return;
      }

      // Recovery data is only considered when the authority does not support sliver registration.
      if (!getVersionTask.isSupportSliverRegistration()) {
        if (ExperimentRestoreInformation.exists(slice.getUrn())) {
          final ExperimentRestoreInformation sri = new ExperimentRestoreInformation(slice.getUrn());

          // if the backup is expired, assume a fresh slice
          if (sri.getExpirationTime() != null && sri.getExpirationTime().isAfter(Instant.now())) {
            // The start is aborted only when the user picks something other than YES; closing the
            // prompt without a choice gives an empty result and the start goes ahead.
            if (JFDialogs.create()
                    .message(String.format("There currently exists a recovery file for slice %s. By re-using this slice, this backup will be overwritten. Are you sure you want to continue?", sliceName))
                    .masthead("Slice Recovery Data")
                    .title("Slice Recovery Data")
                    .buttonTypes(ButtonType.YES, ButtonType.NO)
                    .showConfirm()
                    .filter(r -> r != ButtonType.YES).isPresent()) {
              return;
            }
          }
        }
      }
    }

    // Reached only when every branch above has passed.
    startExperiment();
  }

  /**
   * Handler reachable from the FXML layout; it offers the active slice names in a choice dialog.
   */
  @FXML
  private void showExistingSlicesButton() {
    // Refreshes the names, and with them the slices map, before offering them.
    List<String> activeSliceNames = getActiveSliceNames();
    if (!activeSliceNames.isEmpty()) {
      ChoiceDialog<String> existingSlicesDialog = new ChoiceDialog<>();
      existingSlicesDialog.setTitle("Select an existing slice");
      existingSlicesDialog.setHeaderText("Select an existing slice");
      existingSlicesDialog.getItems().addAll(getActiveSliceNames());

      // Setting the chosen name fires the name listener, which switches the form to that slice's
      // fixed details; cancelling leaves the field unchanged.
      existingSlicesDialog.showAndWait().ifPresent(nameTextField::setText);
    } else {
      // Shown when no slice has more than the minimum remaining time.
      JFDialogs.create()
              .masthead("No slices found")
              .title("No slices found")
              .message("You currently don't have any active slices to select from. Please create a new slice to continue.")
              .showInformation();
    }
  }
}
