package ch.bridania.app

import android.graphics.Bitmap
import com.google.mlkit.vision.text.Text

/** Une saisie OCR : l'image et son texte reconnu. */
internal class Shot(val bmp: Bitmap, val text: Text)
