/*
 * Draws one experiment node as a line inside a barrier segment and keeps a marker for each of its
 * commands, keyed by command ID. Update events add markers, delete them, clear them all, or pass
 * time, zoom and rewind changes on to every marker. A right-click opens a context menu whose "Add
 * command" entry uses the clicked x position, translated to a time, as the new command's start.
 * The output entries are enabled only while the editor mode is online, and in the online mode the
 * menu also offers SSH terminals and node info, enabled only when the node has login services.
 * Hovering over the line shows the node ID in a tooltip and adds a highlight style.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.NodePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.util.SSHTerminalUtil;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentBarrierSegment;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

public class ControllerNode extends Pane implements IControllerComponent {
  private final Line node;
  private final String uniqueNodeId;
  /**
   * Markers keyed by command ID; addCommand skips IDs already present, so each command has at most
   * one marker.
   */
  private final Map<Integer, ControllerNodeCommand> commands = new HashMap<>();
  private final Tooltip tooltip;

  private final ControllerModel model;
  private final ControllerController controller;
  private final ExperimentBarrierSegment barrierSegment;
  private final TimeCoordinateTranslator translator;
  private final ControllerBarrierSegment segmentParent;
  private ContextMenu menu;

  /**
   * Local x of the last right-click, read later by "Add command" to pick the starting time.
   */
  private double lastClick = 0;

  private final GeniUserProvider geniUserProvider;
  private final NodePropertiesDialogFactory nodePropertiesDialogFactory;
  private final SSHTerminalUtil sshTerminalUtil;

  public ControllerNode(String uniqueNodeId, ControllerModel model, ControllerController controller,
                        ExperimentBarrierSegment barrierSegment, ControllerBarrierSegment segmentParent, GeniUserProvider geniUserProvider, NodePropertiesDialogFactory nodePropertiesDialogFactory, SSHTerminalUtil sshTerminalUtil) {
    this.uniqueNodeId = uniqueNodeId;
    this.model = model;
    this.controller = controller;
    this.barrierSegment = barrierSegment;
    this.segmentParent = segmentParent;
    this.geniUserProvider=geniUserProvider;
    this.nodePropertiesDialogFactory=nodePropertiesDialogFactory;
    this.sshTerminalUtil=sshTerminalUtil;

    translator = TimeCoordinateTranslator.getInstance();

    node = new Line();
    node.getStyleClass().add("node");
    getChildren().add(node);

    tooltip = new Tooltip(uniqueNodeId);
    tooltip.getStyleClass().add("tooltip");

    // Picking follows the line and markers rather than the pane's bounds, so clicks on empty space
    // pass through.
    setPickOnBounds(false);

    // The menu is built after all fields are set, because its entries read the model, controller
    // and helpers.
    initMenu();
    initClickHandler();
    initTooltipHandlers();
  }

  private void initMenu() {
    GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

    menu = new ContextMenu();
    MenuItem mnAdd = new MenuItem("Add command");
    mnAdd.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // The start time comes from the last right-click position; a right-click at x 120 starts
        // the command at the time the translator maps 120 pixels to.
        AddMultipleCommandDialog.showSimpleAddDialog(getScene().getWindow(),controller, model.getNodes(), model.getRspecNode(uniqueNodeId), barrierSegment, new Timestamp(translator.translateWidthToTime(lastClick)));
      }
    });
    mnAdd.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.GREEN));

    MenuItem mnOutput = new MenuItem("Show output");
    mnOutput.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        controller.showNodeOutput(model.getRspecNode(uniqueNodeId));
      }
    });
    mnOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.REORDER).color(Color.BLUE));

    MenuItem mnSaveOutput = new MenuItem("Save output");
    mnSaveOutput.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        controller.saveOutput(model.getCommandModelRspec().getNodeByUniqueId(uniqueNodeId).getCommands());
      }
    });
    mnSaveOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE).color(Color.BLUE));

    menu.getItems().addAll(mnAdd, mnOutput, mnSaveOutput);

    // The online-only entries are added once, in the mode the model has at construction; a later
    // mode change does not add or remove them.
    if (model.getEditorMode().equals(ControllerModel.CommandEditorMode.ONLINE_EDITOR)){
      menu.getItems().add(new SeparatorMenuItem()); // separator
      MenuItem mnSSH = new MenuItem("Open SSH terminal", fontAwesome.create(FontAwesome.Glyph.TERMINAL));
      mnSSH.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent actionEvent) {
          assert(model.getExperiment()!=null);

          sshTerminalUtil.launchSSHTerminal(model.getRspecNode(uniqueNodeId), model.getExperiment().getSlice());
        }
      });

      // True while the node's list of login services is non-empty; the SSH, forced-user SSH and
      // node info entries stay disabled while that list is empty.
      BooleanBinding nodeHasLoginInfoExpression = Bindings.isEmpty(model.getRspecNode(uniqueNodeId).getLoginServices()).not();
      mnSSH.disableProperty().bind(nodeHasLoginInfoExpression.not());

      menu.getItems().add(mnSSH);

      // A username is read only when the provider, the logged-in user and its URN are all present;
      // otherwise the forced-user entry is not added.
      String username = null;
      if (geniUserProvider!=null
              && geniUserProvider.getLoggedInGeniUser()!=null
              && geniUserProvider.getLoggedInGeniUser().getUserUrn()!=null) {
        username = geniUserProvider.getLoggedInGeniUser().getUserUrn().getEncodedResourceName();
      }
      if (username!=null) {
        MenuItem mnSSHForced = new MenuItem(String.format("Open SSH terminal with user \"%s\"", username), fontAwesome.create(FontAwesome.Glyph.TERMINAL));
        mnSSHForced.setOnAction(new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent actionEvent) {
            assert (model.getExperiment() != null);

            sshTerminalUtil.launchSSHTerminalForcedLocalUser(model.getRspecNode(uniqueNodeId), model.getExperiment().getSlice());
          }
        });
        mnSSHForced.disableProperty().bind(nodeHasLoginInfoExpression.not());

        menu.getItems().add(mnSSHForced);
      }

      MenuItem mnInfo = new MenuItem("Show node info");
      mnInfo.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          nodePropertiesDialogFactory.showSimplePropertiesDialog(model.getExperiment().getSlice(), model.getRspecNode(uniqueNodeId));
        }
      });
      mnInfo.setGraphic(fontAwesome.create(FontAwesome.Glyph.INFO).color(Color.BLACK));
      mnInfo.disableProperty().bind(nodeHasLoginInfoExpression.not());

      menu.getItems().add(mnInfo);
    }

    // Unlike the online-only entries, these bindings follow the editor mode property live,
    // enabling output only in the online mode.
    mnOutput.disableProperty().bind(model.editorModeProperty().isNotEqualTo(ControllerModel.CommandEditorMode.ONLINE_EDITOR));
    mnSaveOutput.disableProperty().bind(model.editorModeProperty().isNotEqualTo(ControllerModel.CommandEditorMode.ONLINE_EDITOR));
  }

  public void addCommand(ExperimentCommand command) {
    // A repeated add for a known ID is ignored, so repeated ADD_COMMAND events create no second
    // marker.
    if (commands.containsKey(command.getID())) return;

    ControllerNodeCommand comm = new ControllerNodeCommand(command.getID(), model, controller, this, segmentParent);
    commands.put(comm.getID(), comm);
    // The marker's x comes from the command's start time in milliseconds, through the same
    // translator as the rest of the view.
    comm.setCenterX(translator.translateTimeToWidth(command.getStartingTime().toMillis()));
    // The marker sits on the line's start y; setStartY keeps every marker on that y when the line
    // moves.
    comm.setCenterY(node.getStartY());
  }

  private void initClickHandler() {
    addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent me) {
        // Only the secondary button opens the menu, and the event is consumed so parents do not
        // also handle the right-click.
        if (me.getButton() == MouseButton.SECONDARY) {
          lastClick = me.getX();
          menu.show(ControllerNode.this, me.getScreenX(), me.getScreenY());
          // Make sure mouse event does not propagate
          me.consume();
        }
      }
    });

    // As a filter this runs in the capture phase before the handler above, so any click first
    // hides an open menu and a right-click then reopens it at the new spot.
    addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) { menu.hide(); }
    });
  }

  private void initTooltipHandlers() {
    node.setOnMouseEntered(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        tooltip.show(node, event.getScreenX() + 5, event.getScreenY() + node.getStrokeWidth());
        highight();
      }
    });

    node.setOnMouseExited(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        tooltip.hide();
        unHighlight();
      }
    });
  }

  public void highight() {
    node.getStyleClass().add("nodeHighlight");
  }

  public void unHighlight() {
    // removeAll drops every copy of the class, since repeated mouse entries can add it more than
    // once.
    node.getStyleClass().removeAll("nodeHighlight");
  }

  public void setStartX(double x) {
    node.setStartX(x);
  }

  /**
   * Only the start y is passed on to the markers; setEndY moves the line alone.
   */
  public void setStartY(double y) {
    node.setStartY(y);
    for (ControllerNodeCommand command: commands.values()) {
      command.setCenterY(y);
    }
  }

  public void setEndX(double x) {
    node.setEndX(x);
  }

  public void setEndY(double y) {
    node.setEndY(y);
  }

  public Line getNodeLine() {
    return node;
  }

  @Override
  public void update(UpdateEvent event, Object data) {
    // Time, zoom and rewind changes are passed on to every marker.
    if (event == UpdateEvent.UPDATE_TIME || event == UpdateEvent.UPDATE_ZOOM || event == UpdateEvent.REWIND_TIME) {
      for (ControllerNodeCommand c : commands.values()) {
        c.update(event, data);
      }
    } else if (event == UpdateEvent.CLEAR) {
      // Each marker gets CLEAR before the map is emptied, so none is dropped without being
      // cleared.
      for (ControllerNodeCommand command : commands.values()) command.update(event, data);
      commands.clear();
    } else if (event == UpdateEvent.ADD_COMMAND) {
      addCommand((ExperimentCommand) data);
    } else if (event == UpdateEvent.DELETE_COMMAND) {
      ExperimentCommand c = (ExperimentCommand) data;
      // The command must have a marker here, since get returns null for an unknown ID.
      commands.get(c.getID()).update(UpdateEvent.CLEAR, null);
      commands.remove(c.getID());
    }
  }
}
