package be.zalbera.ilabt.jfed.experimenter_gui.reservations;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.LocalTimeTextField;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form that edits a time window as start, end and a days/hours/minutes duration; the end is always
 * recomputed from whichever side the user last changed, and the two flags below stop the end and
 * duration handlers from re-triggering each other or themselves. Both keep the duration within
 * MAX_DAYS days and restyle the duration boxes.
 */
public class StartEndDurationPane extends GridPane {
	private static final Logger LOG = LoggerFactory.getLogger(StartEndDurationPane.class);

	private static final Duration DEFAULT_DURATION = Duration.ofHours(2);

	private final static int MAX_DAYS = 365;

	private final static String RESERVATION_PANE_FXML = "StartEndDurationPane.fxml";

	@FXML
	private ComboBox<Integer> daysComboBox;
	@FXML
	private ComboBox<Integer> hoursComboBox;
	@FXML
	private ComboBox<Integer> minutesComboBox;

	@FXML
	private DatePicker startDatePicker;
	@FXML
	private DatePicker endDatePicker;

	@FXML
	private LocalTimeTextField startTimeTextField;
	@FXML
	private LocalTimeTextField endTimeTextField;

	private final ObjectProperty<LocalDateTime> startDateTime;
	private final ObjectProperty<LocalDateTime> endDateTime;

	private boolean updatingEndTime = false;
	private boolean updatingDuration = false;

	public StartEndDurationPane() {
		startDateTime = new SimpleObjectProperty<>(LocalDateTime.now());
		endDateTime = new SimpleObjectProperty<>(startDateTime.get().plus(DEFAULT_DURATION));

		final FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setRoot(this);
		try {
			// If loading fails, the error is only logged, and the @FXML fields stay null.
			loader.load(this.getClass().getResourceAsStream(RESERVATION_PANE_FXML));
		} catch (IOException e) {
			LOG.error("Error while loading StartEndDurationPane", e);
		}
	}

	@FXML
	private void initialize() {
		// Days run from 0 to MAX_DAYS inclusive, matching the clamp in limitDuration.
		daysComboBox.setItems(FXCollections.observableList(IntStream.range(0, MAX_DAYS + 1).boxed().collect(Collectors.toList())));
		hoursComboBox.setItems(FXCollections.observableList(IntStream.range(0, 24).boxed().collect(Collectors.toList())));
		minutesComboBox.setItems(FXCollections.observableList(IntStream.range(0, 60).boxed().collect(Collectors.toList())));

		// Hide seconds in time fields
		startTimeTextField.setShowSeconds(false);
		endTimeTextField.setShowSeconds(false);

		startDateTimeModelToView();
		endDateTimeModelToView();
		durationModelToView();

		// Splits the duration into days, hours and minutes, e.g. the default 2 hours gives 0 days,
		// 2 hours, 0 minutes. This is done before the listeners are added, so it cannot change the
		// end time.
		final Duration duration = getDuration();
		long durationTime = duration.toMinutes();
		minutesComboBox.setValue((int) (durationTime % 60));
		durationTime /= 60;
		hoursComboBox.setValue((int) (durationTime % 24));
		durationTime /= 24;
		daysComboBox.setValue((int) durationTime);

		daysComboBox.valueProperty().addListener((InvalidationListener) event -> {
			durationViewToModel();
		});
		hoursComboBox.valueProperty().addListener((InvalidationListener) event -> {
			durationViewToModel();
		});
		minutesComboBox.valueProperty().addListener((InvalidationListener) event -> {
			durationViewToModel();
		});

		startDatePicker.setOnAction((event) -> {
			startDateTimeViewToModel();
		});
		startTimeTextField.timeProperty().addListener((InvalidationListener) observable -> startDateTimeViewToModel());
		endDatePicker.setOnAction((event -> {
			endDateTimeViewToModel();
		}));
		endTimeTextField.timeProperty().addListener((InvalidationListener) observable -> {
			endDateTimeViewToModel();
		});

		// A typed date counts, as a picked one does, once its field is left or Enter is pressed (before the
		// dialog's default button takes that Enter).
		for (DatePicker datePicker : new DatePicker[] {startDatePicker, endDatePicker}) {
			datePicker.focusedProperty().addListener((observable, wasFocused, focused) -> {
				if (!focused) {
					commitTypedDate(datePicker);
				}
			});
			datePicker.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				if (event.getCode() == KeyCode.ENTER) {
					commitTypedDate(datePicker);
				}
			});
		}
	}

	/**
	 * Sets the picker's value, which fires its action, from the text typed in it; a text that is empty
	 * or no date is not taken, and the field shows again the date in force.
	 */
	private static void commitTypedDate(DatePicker datePicker) {
		LocalDate typed = null;
		try {
			typed = datePicker.getConverter().fromString(datePicker.getEditor().getText());
		} catch (DateTimeParseException e) {
			// not a date: the date in force stays
		}
		if (typed != null) {
			datePicker.setValue(typed);
		} else {
			datePicker.getEditor().setText(datePicker.getConverter().toString(datePicker.getValue()));
		}
	}

	/**
	 * Moving the start keeps the old duration and shifts the end by the same amount, instead of
	 * shortening or lengthening the window.
	 */
	private void startDateTimeViewToModel() {
		final Duration oldDuration = getDuration();
		final LocalDateTime newStartTime = LocalDateTime.of(startDatePicker.getValue(), startTimeTextField.getTime());
		startDateTime.set(newStartTime);
		final LocalDateTime newEndTime = newStartTime.plus(oldDuration);
		endDateTime.set(newEndTime);
		endDateTimeModelToView();
	}

	private void startDateTimeModelToView() {
		startDatePicker.setValue(startDateTime.get().toLocalDate());
		startTimeTextField.setTime(startDateTime.get().toLocalTime());
	}

	private void endDateTimeModelToView() {
		endDatePicker.setValue(endDateTime.get().toLocalDate());
		endTimeTextField.setTime(endDateTime.get().toLocalTime());
	}

	private void endDateTimeViewToModel() {
		// Setting the end fields from durationViewToModel fires this listener again; without this
		// guard the duration would be rewritten while it is still being read. Refreshing the end
		// fields after a clamp here fires it too.
		if (updatingDuration || updatingEndTime) {
			// In case we're already updating the duration,
			// we do not have to update the end time since
			// we just came from that.
			return;
		}

		// To prevent that updating the model results in the duration also be modified
		updatingEndTime = true;

		// Update time
		final LocalDateTime newEndTime = LocalDateTime.of(endDatePicker.getValue(), endTimeTextField.getTime());
		endDateTime.set(newEndTime);
		final boolean changed = limitDuration();
		durationModelToView();

		// After clamping, the end fields are refreshed from the model.
		if (changed) {
			endDateTimeModelToView();
		}
		updatingEndTime = false;
	}

	/** Brings an end more than MAX_DAYS days after the start back to MAX_DAYS days; returns whether it did. */
	private boolean limitDuration() {
		final boolean changed;
		// Check if period is not too long
		if (getDuration().compareTo(Duration.ofDays(MAX_DAYS)) > 0) {
			endDateTime.set(startDateTime.get().plusDays(MAX_DAYS));
			changed = true;
		} else {
			changed = false;
		}
		return changed;
	}

	private void durationModelToView() {
		Duration duration = getDuration();

		// Both classes are removed first so exactly one of them stays on each box after every
		// update.
		daysComboBox.getStyleClass().removeAll("invalid-duration", "valid-duration");
		hoursComboBox.getStyleClass().removeAll("invalid-duration", "valid-duration");
		minutesComboBox.getStyleClass().removeAll("invalid-duration", "valid-duration");
		if (duration.isNegative()) {
			daysComboBox.getStyleClass().addAll("invalid-duration");
			hoursComboBox.getStyleClass().addAll("invalid-duration");
			minutesComboBox.getStyleClass().addAll("invalid-duration");
		} else {
			daysComboBox.getStyleClass().addAll("valid-duration");
			hoursComboBox.getStyleClass().addAll("valid-duration");
			minutesComboBox.getStyleClass().addAll("valid-duration");
		}
		long durationTime = duration.toMinutes();
		// The cast binds before %, but the value then fits in an int anyway, so the result is the
		// same. For a negative duration these remainders come out negative, e.g. -90 minutes gives
		// minutes -30, hours -1, days 0.
		int minutes = (int) durationTime % 60;
		durationTime /= 60;
		int hours = (int) durationTime % 24;
		durationTime /= 24;
		int days = (int) durationTime;

		// Borrow from the next unit so minutes and hours land in the combo box ranges: -90 minutes
		// becomes days -1, hours 22, minutes 30, so only days stays negative.
		if (minutes < 0) {
			hours -= 1;
			minutes += 60;
		}
		while (hours < 0) {
			days -= 1;
			hours += 24;
		}

		minutesComboBox.setValue(minutes);
		hoursComboBox.setValue(hours);
		daysComboBox.setValue(days);
	}

	private void durationViewToModel() {
		if (updatingEndTime || updatingDuration) {
			// In case we're already updating the end time,
			// we do not have to update the duration since
			// we just came from that.
			return;
		}

		updatingDuration = true;
		// A combo box value read here is boxed and could be null if cleared; the end is always
		// start plus the selected duration.
		endDateTime.setValue(startDateTime.get()
				.plus(Duration.ofDays(daysComboBox.getValue())
						.plusHours(hoursComboBox.getValue())
						.plusMinutes(minutesComboBox.getValue())));
		limitDuration();
		endDateTimeModelToView();
		// The boxes show the duration as kept, with its style.
		durationModelToView();
		updatingDuration = false;
	}

	private Duration getDuration() {
		return Duration.between(startDateTime.get(), endDateTime.get());
	}

	public LocalDateTime getEndDateTime() {
		return endDateTime.get();
	}

	public LocalDateTime getStartDateTime() {
		return startDateTime.get();
	}

	public DatePicker getEndDatePicker() {
		return endDatePicker;
	}

	public LocalTimeTextField getEndTimeTextField() {
		return endTimeTextField;
	}

	public DatePicker getStartDatePicker() {
		return startDatePicker;
	}

	public LocalTimeTextField getStartTimeTextField() {
		return startTimeTextField;
	}
}
