// Stand-in for material 1.7+'s MaterialSwitch (not to be had here): 1.4.0's SwitchMaterial.
package com.google.android.material.materialswitch

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

class MaterialSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchMaterial(context, attrs)
