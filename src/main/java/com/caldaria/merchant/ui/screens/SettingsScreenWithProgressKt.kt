/*
 * Wraps each Compose State or MutableState behind the settings screen with sync progress in its
 * own private top-level getter or setter, so reading or writing one value is a single call that
 * takes its holder. Every getter returns state.value and every setter assigns it, with no checks,
 * conversion or copying of their own, so the holders stay the only store of these values. A getter
 * called during composition or in a snapshot observer subscribes that reader to the holder, and a
 * setter's write notifies those readers. Most helpers come in read and write pairs over one holder
 * type, while ThemeMode, BrandTheme, AppLanguage and User have getters only.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.sync.SmartSyncEngine
import com.caldaria.merchant.ui.components.SyncItem
import com.caldaria.merchant.ui.components.SyncPhase
import com.caldaria.merchant.ui.components.SyncStatistics
import com.caldaria.merchant.ui.theme.BrandTheme
import com.caldaria.merchant.ui.theme.ThemeMode
import com.caldaria.merchant.utils.AppLanguage

// Small read and write accessors for the Compose state values used by the settings
// screen with its sync progress.
private fun readBooleanState4(state: MutableState<Boolean>): Boolean {
   // Reading value on each call, rather than caching it, returns the current value and, inside
   // composition, records the dependency so the caller recomposes when the flag changes.
   return state.value;
}

/**
 * The write goes through the snapshot system; if the holder was made with the default
 * structural-equality policy, writing the Boolean it already holds notifies no reader.
 */
private fun writeBooleanState5(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

/**
 * The parameter is a read-only State, so this helper can only observe the theme mode; any change
 * has to come through whatever code owns the holder.
 */
private fun readThemeModeState0(state: State<ThemeMode>): ThemeMode {
   return state.value;
}

/**
 * Same read-only pattern for the brand theme, with no matching writer defined here.
 */
private fun readBrandThemeState1(state: State<BrandTheme>): BrandTheme {
   return state.value;
}

/**
 * The language is likewise only readable through this helper.
 */
private fun readAppLanguageState2(state: State<AppLanguage>): AppLanguage {
   return state.value;
}

/**
 * Returns the held User reference itself; this function makes no copy of it.
 */
private fun readUserState7(state: State<User>): User {
   return state.value;
}

/**
 * A caller changing the returned member in place does not count as a state write; readers are
 * notified only when a member object is assigned through the setter below.
 */
private fun readShopMemberState12(state: MutableState<ShopMember>): ShopMember {
   return state.value;
}

private fun writeShopMemberState13(state: MutableState<ShopMember>, v: ShopMember) {
   state.value = v;
}

/**
 * No trimming or validation happens in either helper, so an empty or blank string is stored and
 * read back exactly as written.
 */
private fun readStringState15(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState16(state: MutableState<String>, v: String) {
   state.value = v;
}

/**
 * Behaves exactly like readStringState15; neither helper is bound to a particular holder, so any
 * MutableState<String> may be passed to either.
 */
private fun readStringState18(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState19(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readStringState21(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState22(state: MutableState<String>, v: String) {
   state.value = v;
}

/**
 * Null is a legal stored value and passes through both helpers unchanged, so every reader must
 * handle a missing Long.
 */
private fun readLongState24(state: MutableState<Long?>): Long? {
   return state.value;
}

private fun writeLongState25(state: MutableState<Long?>, v: Long?) {
   state.value = v;
}

/**
 * Same nullable pass-through as the Long pair: writing null clears the value and the next read
 * returns null.
 */
private fun readIntState27(state: MutableState<Int?>): Int? {
   return state.value;
}

private fun writeIntState28(state: MutableState<Int?>, v: Int?) {
   state.value = v;
}

private fun readBooleanState30(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState31(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState33(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState34(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readBooleanState36(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState37(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState39(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState40(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState42(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState43(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState45(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState46(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readBooleanState48(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState49(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState51(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState52(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readStringState54(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState55(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readStringState57(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState58(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readBooleanState60(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState61(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState63(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState64(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readBooleanState66(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState67(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

/**
 * No clamping or rounding is applied; whatever Float is written, including a negative value or
 * NaN, is what the next read returns.
 */
private fun readFloatState69(state: MutableState<Float>): Float {
   return state.value;
}

private fun writeFloatState70(state: MutableState<Float>, v: Float) {
   state.value = v;
}

private fun readStringState72(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState73(state: MutableState<String>, v: String) {
   state.value = v;
}

/**
 * A non-null Int with no bounds check; any range limit has to be enforced by the caller before
 * writing.
 */
private fun readIntState75(state: MutableState<Int>): Int {
   return state.value;
}

private fun writeIntState76(state: MutableState<Int>, v: Int) {
   state.value = v;
}

private fun readBooleanState78(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState79(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState81(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState82(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState84(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState85(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readBooleanState87(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState88(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readFloatState90(state: MutableState<Float>): Float {
   return state.value;
}

private fun writeFloatState91(state: MutableState<Float>, v: Float) {
   state.value = v;
}

private fun readStringState93(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState94(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readIntState96(state: MutableState<Int>): Int {
   return state.value;
}

private fun writeIntState97(state: MutableState<Int>, v: Int) {
   state.value = v;
}

private fun readBooleanState99(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState100(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState102(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState103(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState105(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState106(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readBooleanState108(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState109(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState111(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState112(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState114(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState115(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

/**
 * A null result is stored as is, so a read returns null until a SyncResult is written, and writing
 * null clears it again.
 */
private fun readSyncResultState117(state: MutableState<SmartSyncEngine.SyncResult?>): SmartSyncEngine.SyncResult? {
   return state.value;
}

private fun writeSyncResultState118(state: MutableState<SmartSyncEngine.SyncResult?>, v: SmartSyncEngine.SyncResult?) {
   state.value = v;
}

private fun readBooleanState120(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState121(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState123(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState124(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState126(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState127(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readStringState129(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState130(state: MutableState<String>, v: String) {
   state.value = v;
}

private fun readFloatState132(state: MutableState<Float>): Float {
   return state.value;
}

private fun writeFloatState133(state: MutableState<Float>, v: Float) {
   state.value = v;
}

/**
 * The phase is non-null, so the holder always has some SyncPhase; each write replaces it whole.
 */
private fun readSyncPhaseState135(state: MutableState<SyncPhase>): SyncPhase {
   return state.value;
}

private fun writeSyncPhaseState136(state: MutableState<SyncPhase>, v: SyncPhase) {
   state.value = v;
}

/**
 * The setter only swaps the list reference; adding to or removing from a list after it is stored
 * is not seen by the state, so a new list has to be written for readers to be notified.
 */
private fun readSyncItemListState138(state: MutableState<List<SyncItem>>): List<SyncItem> {
   return state.value;
}

/**
 * With the default structural-equality policy, writing a list equal to the stored one triggers no
 * notification, even if it is a different instance.
 */
private fun writeSyncItemListState139(state: MutableState<List<SyncItem>>, v: List<SyncItem>) {
   state.value = v;
}

private fun readBooleanState141(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState142(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readBooleanState144(state: MutableState<Boolean>): Boolean {
   return state.value;
}

private fun writeBooleanState145(state: MutableState<Boolean>, v: Boolean) {
   state.value = v;
}

private fun readStringState147(state: MutableState<String>): String {
   return state.value;
}

private fun writeStringState148(state: MutableState<String>, v: String) {
   state.value = v;
}

/**
 * Statistics are replaced as one object; readers observe the new figures only after a whole
 * SyncStatistics is assigned here.
 */
private fun readSyncStatisticsState150(state: MutableState<SyncStatistics>): SyncStatistics {
   return state.value;
}

/**
 * Changing properties of the stored SyncStatistics instance, if it has mutable ones, bypasses this
 * setter and notifies no reader.
 */
private fun writeSyncStatisticsState151(state: MutableState<SyncStatistics>, v: SyncStatistics) {
   state.value = v;
}
