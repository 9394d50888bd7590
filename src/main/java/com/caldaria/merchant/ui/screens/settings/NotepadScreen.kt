/*
 * Shows a searchable list of notes held by NoteRepository, with create, edit, pin and delete
 * actions and a sync status chip. NotepadScreen owns all the screen state: the note list, the
 * search text, the note being edited or deleted, and whether the editor is open. The private
 * composables below only receive values and callbacks. The list is read from the repository at
 * first composition, again whenever a registered observer fires, and again after a one-off
 * background sync. Click handlers write straight to the repository, and the visible list changes
 * only when the list state is reassigned from a fresh repository read.
 */
package com.caldaria.merchant.ui.screens.settings

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * editingNote and showEditor work as a pair. With showEditor true, a null editingNote means a new
 * note is being written and a non-null one means that note is being edited. Back navigation simply
 * pops the NavController back stack.
 */
@Composable
fun NotepadScreen(navController: NavController) {
    val context = LocalContext.current
    // Seeded synchronously on first composition so rows appear without waiting for the effects
    // below. remember keeps the value across recompositions, but the value is lost once the screen
    // leaves composition.
    val notes = remember { mutableStateOf(NoteRepository.getAllNotes()) }
    val query = remember { mutableStateOf("") }
    val editingNote = remember { mutableStateOf<Note?>(null) }
    // Non-null only while the delete confirmation is showing, and it holds the note that would be
    // removed.
    val deletingNote = remember { mutableStateOf<Note?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    // Drives the header chip and is written only by the launch-time sync effect below.
    val isSyncing = remember { mutableStateOf(false) }

    // Reload the list whenever the repository reports a change
    DisposableEffect(Unit) {
        // Kept in a val so that removeObserver receives the very same lambda instance that
        // addObserver was given.
        val observer = { notes.value = NoteRepository.getAllNotes() }
        NoteRepository.addObserver(observer)
        // Read again right after registering, so a change made between the seeding read and the
        // registration is still picked up.
        notes.value = NoteRepository.getAllNotes()
        onDispose { NoteRepository.removeObserver(observer) }
    }

    // Sync once when the screen opens, then refresh the list
    LaunchedEffect(Unit) {
        isSyncing.value = true
        // syncNotes runs on the IO dispatcher so the composition thread is not blocked. The effect
        // then resumes on its own context for the state writes that follow.
        withContext(Dispatchers.IO) { NoteRepository.syncNotes() }
        // The list is re-read after the sync whether or not the observer already fired, so the
        // list shows the synced data either way.
        notes.value = NoteRepository.getAllNotes()
        isSyncing.value = false
    }

    // Recomputed only when the list instance or the query changes. The match is a case-insensitive
    // substring test on title or content, and the query is not trimmed. For example, "milk" keeps
    // a note titled "Milk order", but " milk" with a leading space needs that space in the text. A
    // blank query, including one of spaces only, returns the whole list unfiltered.
    val filtered = remember(notes.value, query.value) {
        val keyword = query.value
        if (keyword.isBlank()) notes.value else notes.value.filter {
            it.title.contains(keyword, ignoreCase = true) || it.content.contains(keyword, ignoreCase = true)
        }
    }

    // Padding is left off the bottom, so the LazyColumn runs to the navigation-bar inset and its
    // footer provides the trailing gap.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(start = 14.dp, top = 14.dp, end = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // noteCount is the total number of notes, not the number left after filtering.
        CompactHeader(
            noteCount = notes.value.size,
            isSyncing = isSyncing.value,
            onBackClick = { navController.popBackStack() }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field takes all width left over after the fixed-size add button, through the
            // weight modifier.
            CompactSearchField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f)
            )
            // Opens the editor in create mode by clearing editingNote before showing the dialog.
            // The order matters only in that both values are set in the same handler before the
            // next recomposition reads them.
            Surface(
                modifier = Modifier
                    .height(42.dp)
                    .clickable {
                        editingNote.value = null
                        showEditor.value = true
                    },
                shape = RoundedCornerShape(14.dp),
                color = Color(0xFF111827)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_add_note),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = appString(R.string.auto_l10n_2cf11f397b9d),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp
                    )
                }
            }
        }

        // An empty result covers both the case of no notes at all and a query with no matches.
        // hasQuery lets the card choose which text to show, and its create action opens the editor
        // in the same way as the add button.
        if (filtered.isEmpty()) {
            EmptyNotesCard(
                hasQuery = query.value.isNotBlank(),
                onCreateClick = {
                    editingNote.value = null
                    showEditor.value = true
                }
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys come from note ids, which must be unique within the list or LazyColumn
                // throws. The keys also let each row keep its identity when the list changes order
                // or is filtered.
                items(filtered.size, key = { filtered[it].id }) { index ->
                    val note = filtered[index]
                    // The pin action writes the negation of the flag as it was when this row was
                    // composed. The row changes only after the list is re-read from the
                    // repository. The delete action only records the note, which makes the
                    // confirmation dialog below appear.
                    NoteCard(
                        note = note,
                        onClick = {
                            editingNote.value = note
                            showEditor.value = true
                        },
                        onPinClick = {
                            NoteRepository.setPinned(note.id, !note.isPinned)
                        },
                        onDeleteClick = { deletingNote.value = note }
                    )
                }
                // The footer is a trailing item after the last note, so it scrolls with the list
                // and is absent whenever the empty card shows instead.
                item {
                    Text(
                        appString(R.string.notepad_footer),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp, bottom = 16.dp),
                        color = Color(0xFF98A2B3),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp
                    )
                }
            }
        }
    }

    // The dialog is composed only while showEditor is true, so the dialog's field state is dropped
    // each time it closes.
    if (showEditor.value) {
        NoteEditorDialog(
            note = editingNote.value,
            onDismiss = { showEditor.value = false },
            onSave = { title, content ->
                val current = editingNote.value
                if (current == null) {
                    // Reached when the editor was opened from an add action, which leaves
                    // editingNote null.
                    NoteRepository.createNote(title, content)
                } else {
                    // copy keeps the note's id and every other field, replacing only the title and
                    // content. The repository receives the whole note object.
                    NoteRepository.updateNote(current.copy(title = title, content = content))
                }
                showEditor.value = false
                Toast.makeText(context, appString(R.string.auto_l10n_5acc1edb5692), Toast.LENGTH_SHORT).show()
            }
        )
    }

    // A non-null deletingNote is what shows this confirmation. Each way out of the dialog (outside
    // tap, cancel or confirm) clears it, and only confirm deletes the note by its id.
    deletingNote.value?.let { note ->
        AlertDialog(
            onDismissRequest = { deletingNote.value = null },
            title = { Text(appString(R.string.notepad_delete_title), fontWeight = FontWeight.Bold) },
            text = { Text(appString(R.string.notepad_delete_message)) },
            confirmButton = {
                Button(
                    onClick = {
                        NoteRepository.deleteNote(note.id)
                        deletingNote.value = null
                        Toast.makeText(context, appString(R.string.auto_l10n_6a73dd805448), Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
                ) {
                    Text(appString(R.string.auto_l10n_f8bd5fb7a239))
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingNote.value = null }) {
                    Text(appString(R.string.auto_l10n_9ce3f587dba2))
                }
            }
        )
    }
}

/**
 * Header row with a back button, the title, a line carrying the total note count, and a chip that
 * shows sync progress.
 */
@Composable
private fun CompactHeader(
    noteCount: Int,
    isSyncing: Boolean,
    onBackClick: () -> Unit
) {
    val theme = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBackClick, modifier = Modifier.size(34.dp)) {
            Icon(
            painter = hejiPainter(R.drawable.heji_back),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
        }
        Spacer(Modifier.width(5.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                appString(R.string.auto_l10n_86c991328f18),
                color = Color(0xFF111827),
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 24.sp
            )
            Text(
                appString(R.string.auto_l10n_4074430b6d7d, noteCount),
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                lineHeight = 13.sp
            )
        }
        // A 999dp corner radius is more than half the chip's height, which gives it a full pill
        // shape.
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = Color(0xFFF8FAFC),
            border = BorderStroke(1.dp, Color(0xFFE5E7EB))
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon turns amber while syncing and otherwise takes the theme's primary
                // colour, and the label beside it switches text in step.
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_sync),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (isSyncing) Color(0xFFF59E0B) else theme.primary
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    if (isSyncing) appString(R.string.settings_syncing) else appString(R.string.auto_l10n_76ce8e3d5edf),
                    color = Color(0xFF64748B),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * A search box built on BasicTextField, so its border, height and placeholder are drawn here
 * rather than by a Material field. The caller's modifier is applied before the fixed height.
 */
@Composable
private fun CompactSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFFF8FAFC),
        border = BorderStroke(1.dp, Color(0xFFE5E7EB))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_search),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.Unspecified
            )
            Spacer(Modifier.width(8.dp))
            // singleLine keeps the query on one line inside the 42dp box.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(
                    color = Color(0xFF111827),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                ),
                cursorBrush = SolidColor(Color(0xFF111827))
            ) { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the text is blank. It is drawn before
                    // innerTextField, so typed text and the cursor render above it.
                    if (value.isBlank()) {
                        Text(appString(R.string.auto_l10n_7db20020ba61), color = Color(0xFF98A2B3), fontSize = 14.sp)
                    }
                    innerTextField()
                }
            }
        }
    }
}

/**
 * Row for one note. A tap on the card calls onClick, while the pin and delete buttons have their
 * own clickable areas and call only their own callbacks.
 */
@Composable
internal fun NoteCard(
    note: Note,
    onClick: () -> Unit,
    onPinClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE8EEF2)),
        shadowElevation = 0.5.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // The title is kept to one line with an ellipsis, so long titles never push
                    // the buttons off the row.
                    Text(
                        note.displayTitle,
                        color = Color(0xFF111827),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // updatedAt is treated as epoch milliseconds by formatNoteTime.
                    Text(
                        formatNoteTime(note.updatedAt),
                        color = Color(0xFF94A3B8),
                        fontSize = 10.5.sp
                    )
                }
                // Pinned notes get this badge as well as the filled pin-button icon, so the pin
                // state shows in two places.
                if (note.isPinned) {
                    Surface(shape = RoundedCornerShape(999.dp), color = Color(0xFFFFF7ED)) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_pinned),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp).padding(horizontal = 4.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                }
                // The icon reflects the current pin state. The new state is decided in the
                // caller's onPinClick.
                CompactIconButton(
                    onClick = onPinClick,
                    content = {
                        Icon(
                            painter = hejiPainter(if (note.isPinned) R.drawable.heji_utility_pinned else R.drawable.heji_utility_unpinned),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = Color.Unspecified
                        )
                    }
                )
                CompactIconButton(
                    onClick = onDeleteClick,
                    content = {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_delete),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = Color.Unspecified
                        )
                    }
                )
            }
            // The preview is skipped for blank content and is capped at two lines with an
            // ellipsis.
            if (note.content.isNotBlank()) {
                Text(
                    note.content,
                    color = Color(0xFF475569),
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

/**
 * A fixed 30dp circular tap target with a transparent fill that centres whatever content is passed
 * in.
 */
@Composable
private fun CompactIconButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier
            .size(30.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = Color.Transparent
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * Placeholder card for an empty list. hasQuery picks between the no-match texts and the no-notes
 * texts, and the trailing text link calls onCreateClick.
 */
@Composable
private fun EmptyNotesCard(
    hasQuery: Boolean,
    onCreateClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE8EEF2))
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(shape = CircleShape, color = Color(0xFFF0FDFA)) {
                Icon(
                    painter = hejiPainter(R.drawable.heji_orders_inbox),
                    contentDescription = null,
                    modifier = Modifier.size(36.dp).padding(5.dp),
                    tint = Color.Unspecified
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (hasQuery) appString(R.string.auto_l10n_e6f6f5f4db4a) else appString(R.string.auto_l10n_6682d7536646),
                    color = Color(0xFF111827),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (hasQuery) appString(R.string.auto_l10n_1a1a53fca114) else appString(R.string.auto_l10n_f469fa951d08),
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )
            }
            Text(
                appString(R.string.auto_l10n_0cda8d1c7182),
                color = Color(0xFF14B8A6),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onCreateClick)
            )
        }
    }
}

/**
 * Editor for a new note (note is null) or an existing one. Nothing reaches the repository here:
 * onSave hands back the two strings as typed, and the caller decides whether to create or update.
 */
@Composable
private fun NoteEditorDialog(
    note: Note?,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // Seeded from note and keyed on its id, so switching to a different note resets both fields
    // while recompositions keep the edits. A new note uses null as its key.
    val title = remember(note?.id) { mutableStateOf(note?.title.orEmpty()) }
    val content = remember(note?.id) { mutableStateOf(note?.content.orEmpty()) }
    // usePlatformDefaultWidth false lets the surface span the screen width, less its own 18dp
    // margins, instead of taking the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 18.dp
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(Color(0xFFF4FAFA), Color.White, Color(0xFFFFF8EC))
                            )
                        )
                        .padding(17.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = Color.White,
                        shadowElevation = 2.dp
                    ) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_notepad_note_card),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(10.dp)
                                .size(38.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The heading wording depends only on whether a note was passed in.
                        Text(
                            if (note == null) appString(R.string.auto_l10n_09c083a5d1fd) else appString(R.string.auto_l10n_415067195833),
                            color = Color(0xFF172033),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            appString(R.string.auto_l10n_13c15368abc0),
                            color = Color(0xFF98A2B3),
                            fontSize = 11.sp
                        )
                    }
                    // Closes without saving, and the typed edits are lost with the dialog's state.
                    TextButton(onClick = onDismiss) {
                        Text(appString(R.string.auto_l10n_9ce3f587dba2), color = Color(0xFF667085), fontSize = 13.sp)
                    }
                }

                // navigationBarsPadding keeps the save button clear of the system navigation bar.
                Column(
                    modifier = Modifier
                        .padding(16.dp)
                        .navigationBarsPadding()
                ) {
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = Color(0xFFF7F8FA),
                        border = BorderStroke(1.dp, Color(0xFFE8ECF0))
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            // The title field stays on one line and uses a larger, heavier style
                            // than the body.
                            EditorField(
                                value = title.value,
                                onValueChange = { title.value = it },
                                placeholder = appString(R.string.auto_l10n_c241d96ecd11),
                                textStyle = TextStyle(
                                    color = Color(0xFF172033),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.ExtraBold
                                ),
                                singleLine = true
                            )
                            Spacer(Modifier.height(10.dp))
                            // A 1dp divider between the title and body fields.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(Color(0xFFE8ECF0))
                            )
                            Spacer(Modifier.height(10.dp))
                            // The fixed 292dp height keeps the dialog a constant size, and longer
                            // text scrolls inside the field.
                            EditorField(
                                value = content.value,
                                onValueChange = { content.value = it },
                                placeholder = appString(R.string.auto_l10n_8e207dcf36b7),
                                textStyle = TextStyle(
                                    color = Color(0xFF172033),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 23.sp
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(292.dp),
                                singleLine = false
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Save is enabled when either field has non-blank text, so a note with only a
                    // title or only a body is allowed. If both are empty or whitespace only, the
                    // button is disabled.
                    Button(
                        onClick = { onSave(title.value, content.value) },
                        enabled = title.value.isNotBlank() || content.value.isNotBlank(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF172033),
                            disabledContainerColor = Color(0xFFD7DEE7)
                        )
                    ) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_notepad_confirm),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(Modifier.width(7.dp))
                        // The button label switches between create and update wording on the same
                        // null check as the heading.
                        Text(if (note == null) appString(R.string.auto_l10n_4c8e3c1cdf45) else appString(R.string.auto_l10n_f1006632e451), fontWeight = FontWeight.Bold, color = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Borderless text field shared by the title and body inputs. With singleLine false the text wraps
 * within whatever height the modifier gives it.
 */
@Composable
internal fun EditorField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        singleLine = singleLine,
        cursorBrush = SolidColor(Color(0xFF111827))
    ) { innerTextField ->
        Box(contentAlignment = Alignment.TopStart) {
            if (value.isBlank()) {
                // The placeholder reuses the field's textStyle with a lighter colour, so it lines
                // up with typed text. TopStart keeps it on the first line of a tall body field.
                Text(placeholder, color = Color(0xFFCBD5E1), style = textStyle)
            }
            innerTextField()
        }
    }
}

/**
 * Formats epoch milliseconds in the device's default time zone, which SimpleDateFormat uses unless
 * told otherwise. For example, 0 gives "1970-01-01 00:00" in a UTC zone and "1970-01-01 08:00" in
 * UTC+8. A new formatter is created on each call, so no formatter instance is shared.
 */
private fun formatNoteTime(value: Long): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(value))
}
