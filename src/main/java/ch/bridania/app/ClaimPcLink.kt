/*
 * Claims a PC pairing code for the person and reports the result in a toast.
 */
package ch.bridania.app

import android.content.Context

suspend fun onClaimPcLink(pid: String, code: String, ctx: Context) {
                    try { PcLink.claim(pid, code); toast(ctx, t(R.string.pc_opened)) }
                    catch (e: ApiException) {
                        // The pair_gone code gets its own expired message, while other API errors
                        // show their own text.
                        toast(ctx, if (e.code == "pair_gone") t(R.string.pc_expired)
                                   else e.message ?: t(R.string.err_generic))
                    } catch (e: Exception) { toast(ctx, e.message ?: t(R.string.err_generic)) }
}
