/*
 * Exercises the app's small helpers under Robolectric: posting work to the main looper, the
 * compare-and-swap helpers behind PendingFuture, the numbered-mode comparator and animator
 * listener, saved-state parcelling, the click actions on text fields and the button colour table.
 * Each test builds plain views or objects directly, drives them through the helper and checks the
 * visible effect. Work posted to the main looper runs only when a test idles that looper. One test
 * clears MainThreadPoster's static singleton so it is rebuilt on a worker thread, and another test
 * reuses whatever instance exists.
 */
package com.dalreno;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.customview.view.AbsSavedState;
import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.datepicker.MaterialCalendar;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.AppHelper;
import app.concurrent.ListenerNode;
import app.concurrent.PendingFuture;
import app.concurrent.ReferenceCasHelper;
import app.concurrent.WaiterNode;
import app.endicon.ClearTextDelegate;
import app.endicon.PasswordToggleDelegate;
import app.thread.MainThreadHandler;
import app.thread.MainThreadPoster;
import app.ui.input.ViewClickAction;
import state.OrderingComparator;
import state.SavedState;
import state.ScrollAnchor;
import style.ButtonVariant;
import ui.ViewUpdateListener;

import static com.dalreno.AppFixture.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The view, state and threading helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void postToMainRunsTheTaskOnTheMainThread() throws Exception {
        // Clearing the singleton makes getInstance build it on the worker thread below.
        MainThreadPoster.instance = null;
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        boolean[] workerIsMain = {true};
        Thread worker = new Thread(() -> {
            MainThreadPoster poster = MainThreadPoster.getInstance();
            // isMainThread reports on the calling thread, so it is false here and true when the
            // singleton is asked again from the test thread at the end.
            workerIsMain[0] = poster.handler.isMainThread();
            poster.postToMain(() -> ranOn.set(Thread.currentThread()));
        });
        worker.start();
        worker.join();
        // The task was only posted; Robolectric's paused main looper holds it until the test idles
        // the looper.
        assertNull(ranOn.get());
        ShadowLooper.idleMainLooper();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
        assertFalse(workerIsMain[0]);
        assertTrue(MainThreadPoster.getInstance().handler.isMainThread());

        Handler handler = MainThreadHandler.createHandler(Looper.getMainLooper());
        assertSame(Looper.getMainLooper(), handler.getLooper());
        // createHandler must return an asynchronous handler, read here from the framework's
        // private mAsynchronous flag.
        assertTrue((Boolean) ReflectionHelpers.getField(handler, "mAsynchronous"));
    }

    @Test
    public void swapsHoldOnlyOnAMatchLockFreeAndLocked() {
        // The helper is built from one field updater per volatile field it swaps: a waiter's
        // thread and next, and a future's waiters, listeners and value.
        ReferenceCasHelper cas = new ReferenceCasHelper(
                AtomicReferenceFieldUpdater.newUpdater(WaiterNode.class, Thread.class, "thread"),
                AtomicReferenceFieldUpdater.newUpdater(WaiterNode.class, WaiterNode.class, "next"),
                AtomicReferenceFieldUpdater.newUpdater(PendingFuture.class, WaiterNode.class, "waiters"),
                AtomicReferenceFieldUpdater.newUpdater(PendingFuture.class, ListenerNode.class, "listeners"),
                AtomicReferenceFieldUpdater.newUpdater(PendingFuture.class, Object.class, "value"));
        // Both AppHelper implementations must pass the same checks.
        for (AppHelper helper : new AppHelper[]{cas, MainThreadPoster.getInstance()}) {
            WaiterNode node = new WaiterNode();
            WaiterNode next = new WaiterNode();
            helper.putThread(node, Thread.currentThread());
            helper.putNext(node, next);
            assertSame(Thread.currentThread(), node.thread);
            assertSame(next, node.next);

            PendingFuture future = new PendingFuture();
            assertTrue(helper.casWaiters(future, null, node));
            // Fails because the expected value, next, is not the current head, node, which stays
            // in place.
            assertFalse(helper.casWaiters(future, next, next));
            assertSame(node, future.waiters);

            Object value = new Object();
            assertTrue(helper.casValue(future, null, value));
            assertFalse(helper.casValue(future, null, "other"));
            assertSame(value, future.value);

            ListenerNode listener = new ListenerNode();
            // casListeners takes only the expected head and swaps in TOMBSTONE; with no listeners
            // the expected one does not match, so nothing changes.
            assertFalse(helper.casListeners(future, listener));
            assertNull(future.listeners);
            future.listeners = listener;
            assertTrue(helper.casListeners(future, listener));
            assertSame(ListenerNode.TOMBSTONE, future.listeners);
        }
    }

    @Test
    public void orderingComparatorSortsByZAnchorRulesAndTop() {
        View low = new View(app());
        View high = new View(app());
        low.setZ(1f);
        high.setZ(5f);
        List<View> views = new ArrayList<>(Arrays.asList(low, high));
        // Mode 0 orders views by Z, highest first.
        views.sort(new OrderingComparator(0));
        assertEquals(Arrays.asList(high, low), views);
        assertEquals(0, new OrderingComparator(0).compare(low, low));

        RecyclerView list = new RecyclerView(app());
        ScrollAnchor noList = anchor(null, true, 9, 0);
        ScrollAnchor later = anchor(list, false, 9, 0);
        ScrollAnchor far = anchor(list, true, 1, 8);
        ScrollAnchor near = anchor(list, true, 1, 3);
        ScrollAnchor urgent = anchor(list, true, 5, 50);
        List<ScrollAnchor> anchors = new ArrayList<>(Arrays.asList(noList, later, far, near, urgent));
        // Mode 1 puts anchors without a RecyclerView last and non-immediate ones just before them.
        // Among immediate anchors, higher priority comes first, then shorter distance: urgent
        // (priority 5) beats near and far (priority 1) despite its distance of 50, and later's
        // priority 9 does not lift it above them.
        anchors.sort(new OrderingComparator(1));
        assertEquals(Arrays.asList(urgent, near, far, later, noList), anchors);
        assertEquals(0, new OrderingComparator(1).compare(near, anchor(list, true, 1, 3)));

        View top40 = new View(app());
        View top10 = new View(app());
        top40.layout(0, 40, 10, 50);
        top10.layout(0, 10, 10, 20);
        views = new ArrayList<>(Arrays.asList(top40, top10));
        // Mode 2 orders views by top edge, smallest first.
        views.sort(new OrderingComparator(2));
        assertEquals(Arrays.asList(top10, top40), views);
    }

    private static ScrollAnchor anchor(RecyclerView list, boolean immediate, int priority, int distance) {
        ScrollAnchor anchor = new ScrollAnchor();
        anchor.recyclerView = list;
        anchor.immediate = immediate;
        anchor.priority = priority;
        anchor.distance = distance;
        return anchor;
    }

    @Test
    public void savedStateComesBackFromAParcel() {
        SavedState state = new SavedState(AbsSavedState.EMPTY_STATE);
        Bundle bundle = new Bundle();
        bundle.putString("name", "server");
        state.parcelables = new SparseArray<>();
        state.parcelables.put(7, new Rect(1, 2, 3, 4));
        state.parcelables.put(3, bundle);

        SavedState back = roundTrip(state);
        assertSame(AbsSavedState.EMPTY_STATE, back.getSuperState());
        assertEquals(2, back.parcelables.size());
        // SparseArray keeps its keys ascending, so key 3, which was put second, comes back first.
        assertEquals(3, back.parcelables.keyAt(0));
        assertEquals("server", ((Bundle) back.parcelables.valueAt(0)).getString("name"));
        assertEquals(7, back.parcelables.keyAt(1));
        assertEquals(new Rect(1, 2, 3, 4), back.parcelables.valueAt(1));

        // A superState other than EMPTY_STATE is carried through, and a state whose array was
        // never filled comes back with an empty array rather than none.
        SavedState empty = roundTrip(new SavedState(new Rect(5, 6, 7, 8)));
        assertEquals(new Rect(5, 6, 7, 8), empty.getSuperState());
        assertEquals(0, empty.parcelables.size());
    }

    private static SavedState roundTrip(SavedState state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start; without this the read would begin after the written data.
        parcel.setDataPosition(0);
        SavedState back = SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    @Test
    public void viewUpdateListenerMovesEachTarget() {
        BootstrapProgressBar bar = new BootstrapProgressBar(app());
        shadowOf(bar).clearWasInvalidated();
        // Mode 0 invalidates the progress bar so it redraws at the new fraction.
        animate(new ViewUpdateListener(0, bar), 0.5f);
        assertTrue(shadowOf(bar).wasInvalidated());

        BottomSheetBehavior sheet = new BottomSheetBehavior();
        sheet.materialShapeDrawable = new MaterialShapeDrawable();
        sheet.materialShapeDrawable.dirty = false;
        ViewUpdateListener sheetListener = new ViewUpdateListener(1, sheet);
        // Mode 1 copies the fraction into the sheet's shape drawable and marks it dirty; repeating
        // the same fraction leaves it clean, and a null drawable is skipped without throwing.
        animate(sheetListener, 0.25f);
        assertEquals(0.25f, sheet.materialShapeDrawable.state.interpolation, 0f);
        assertTrue(sheet.materialShapeDrawable.dirty);
        sheet.materialShapeDrawable.dirty = false;
        animate(sheetListener, 0.25f);
        assertFalse(sheet.materialShapeDrawable.dirty);
        sheet.materialShapeDrawable = null;
        animate(sheetListener, 0.5f);

        TextInputLayout field = new TextInputLayout();
        // Mode 2 sets the field's collapsing-text expansion fraction.
        animate(new ViewUpdateListener(2, field), 0.75f);
        assertEquals(0.75f, field.collapsingTextHelper.expansionFraction, 0f);
    }

    /** A linear 0..1 float animator set to the fraction, which calls its update listener. */
    private static void animate(ValueAnimator.AnimatorUpdateListener listener, float fraction) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // A null interpolator makes the animator linear, so the listener sees exactly the fraction
        // passed in.
        animator.setInterpolator(null);
        animator.addUpdateListener(listener);
        animator.setCurrentFraction(fraction);
    }

    @Test
    public void keyboardActionsHideTheKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText field = new EditText(app());
        // Actions 0 and 12 both close the soft keyboard.
        for (int action : new int[]{0, 12}) {
            // The keyboard is shown again each round, so each action is checked on its own.
            keyboard.showSoftInput(field, 0);
            assertTrue(shadowOf(keyboard).isSoftInputVisible());
            field.setOnClickListener(new ViewClickAction(action, app()));
            field.performClick();
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
    }

    @Test
    public void clearActionEmptiesTheFieldAndHidesItsIcon() {
        EditText field = new EditText(app());
        field.setText("abc");
        ClearTextDelegate clear = new ClearTextDelegate(field);
        // With text present, the delegate shows its end icon as soon as it is constructed.
        assertNotNull(endIcon(field));
        // Action 14 clears the text through the delegate, which then drops the icon.
        field.setOnClickListener(new ViewClickAction(14, clear));
        field.performClick();
        assertEquals("", field.getText().toString());
        assertNull(endIcon(field));
    }

    @Test
    public void iconActionPassesTheClickToTheDelegate() {
        EditText field = new EditText(app());
        field.setText("abc");
        // Action 15 hands the click to whatever delegate it holds, here the clear delegate.
        field.setOnClickListener(new ViewClickAction(15, new ClearTextDelegate(field)));
        field.performClick();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void otherActionsToggleMaskingKeepingTheCursor() {
        EditText field = new EditText(app());
        field.setText("secret");
        field.setSelection(3);
        // 99 falls through to the masking toggle; ic_menu_view marks plain text and ic_secure
        // marks masked text.
        field.setOnClickListener(new ViewClickAction(99, new PasswordToggleDelegate(field)));
        assertEquals(android.R.drawable.ic_menu_view, shadowOf(endIcon(field)).getCreatedFromResId());

        field.performClick();
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Swapping the transformation method keeps the cursor at 3 instead of resetting it.
        assertEquals(3, field.getSelectionEnd());
        assertEquals(android.R.drawable.ic_secure, shadowOf(endIcon(field)).getCreatedFromResId());

        field.performClick();
        assertNull(field.getTransformationMethod());
        assertEquals(3, field.getSelectionEnd());
        assertEquals(android.R.drawable.ic_menu_view, shadowOf(endIcon(field)).getCreatedFromResId());
    }

    @Test
    public void clickActionsWithoutAFieldDoNothingAndPickerActionThrows() {
        View view = new View(app());
        // With delegates built on a null field, actions 14 and 16 return without effect.
        new ViewClickAction(14, new ClearTextDelegate(null)).onClick(view);
        new ViewClickAction(16, new PasswordToggleDelegate(null)).onClick(view);

        MaterialCalendar picker = new MaterialCalendar();
        assertThrows(NullPointerException.class, () -> new ViewClickAction(13, picker).onClick(view));
        // The selector mode is already set to YEAR even though the call throws on this bare
        // calendar.
        assertEquals(MaterialCalendar.YEAR, picker.selectorMode);
    }

    private static Drawable endIcon(EditText field) {
        // Relative compound drawables are ordered start, top, end, bottom, so index 2 is the end
        // icon.
        return field.getCompoundDrawablesRelative()[2];
    }

    @Test
    public void buttonVariantsResolveToBrandColours() {
        int white = app().getColor(android.R.color.white);
        Object[][] expected = {
                {ButtonVariant.PRIMARY, 0xff0275d8, white},
                {ButtonVariant.SUCCESS, 0xff5cb85c, white},
                {ButtonVariant.INFO, 0xff5bc0de, white},
                {ButtonVariant.WARNING, 0xfff0ad4e, white},
                {ButtonVariant.DANGER, 0xffd9534f, white},
                {ButtonVariant.SECONDARY, 0xffffffff, 0xff373a3c},
                {ButtonVariant.REGULAR, 0xff818a91, white}};
        // Ties the table to the enum, so an added variant without a row fails here.
        assertEquals(ButtonVariant.values().length, expected.length);
        for (Object[] row : expected) {
            ButtonVariant variant = (ButtonVariant) row[0];
            // Each variant's colorRes and fallbackRes must resolve to the ARGB ints in its row.
            assertEquals(variant.name(), row[1], app().getColor(variant.colorRes));
            assertEquals(variant.name(), row[2], app().getColor(variant.fallbackRes));
        }
    }
}
