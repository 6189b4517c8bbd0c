/*
 * Picks the large and small icon drawables for whichever branded build is running, by matching
 * BuildConfig.APPLICATION_ID against a fixed list of package names. The two methods hold no state
 * and can be called in any order. They walk the same ids in the same order, so a new branded build
 * needs a branch in each, or one of its icons falls through to 0. Some builds reuse another's
 * artwork: pjc takes the compensa drawables and organon the liveit ones, in both methods.
 */
package com.talredor.compensa.presentation.base.constants

import com.talredor.compensa.BuildConfig
import com.talredor.compensa.R

object IconManager {    // Clase para el manejo de iconos por empresa

    /**
     * Matches by exact string equality, tested top to bottom, so ids that share a prefix stay
     * apart: com.talredor.basf takes only its own branch and never the one for
     * com.talredor.basfdigital, and the same holds for com.talredor.compensa versus
     * com.talredor.compensate.
     */
    fun getMainIconResource(): Int {
        // APPLICATION_ID is a constant fixed for each build, so a given install always takes the
        // same branch and returns the same id on every call.
        return if (BuildConfig.APPLICATION_ID == "com.talredor.compensa") {
            R.drawable.icono_grande
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.liveit") {
            R.drawable.icono_grande_liveit
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.pjc") {   // PJC shares  big  image with Compensa.
            R.drawable.icono_grande
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.santalucia") {
            R.drawable.icono_grande_santalucia
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.cun") {
            R.drawable.icono_grande_cun
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.beam") {
            R.drawable.icono_grande_beam
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.santander") {
            R.drawable.icono_grande_santander
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.basf") {
            R.drawable.icono_grande_basf
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.compensate") {
            R.drawable.icono_grande_compensate
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.globalia") {
            R.drawable.icono_grande_globalia
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.pascual") {
            R.drawable.icono_grande_pascual
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.manpower") {
            R.drawable.icono_grande_manpower
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.ericsson") {
            R.drawable.icono_grande_ericsson
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.uncima") {
            R.drawable.icono_grande_uncima
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.thales") {
            R.drawable.icono_grande_thales
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.unceit") {
            R.drawable.icono_grande_unceit
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.gefco") {
            R.drawable.icono_grande_gefco
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.bergegefco") {
            R.drawable.icono_grande_bergegefco
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.organon") {
            // Same sharing as in getSmallIconResource, where organon also gets the liveit small
            // icon.
            R.drawable.icono_grande_liveit   // organon usa el icono de liveit
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.santaluciaballesol") {
            R.drawable.icono_grande_santaluciaballesol
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.bbva") {
            R.drawable.icono_grande_bbva
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.denso") {
            R.drawable.icono_grande_denso
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.ununav") {
            R.drawable.icono_grande_ununav
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.appcuatrecasas") {
            R.drawable.icono_grande_appcuatrecasas
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.suez") {
            R.drawable.icono_grande_suez
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.makro") {
            R.drawable.icono_grande_makro
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.adevinta") {
            R.drawable.icono_grande_adevinta
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.ibercaja") {
            R.drawable.icono_grande_ibercaja
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.basfdigital") {
            R.drawable.icono_grande_basfdigital
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.kpmg") {
            R.drawable.icono_grande_kpmg
        }  else {
            // 0 is Android's null resource id, so an unlisted build gets no icon; loading it as a
            // drawable throws Resources.NotFoundException, so callers must check for 0 first.
            0
        }
    }

    /**
     * Mirrors getMainIconResource branch for branch, returning the icono_small counterpart of each
     * large drawable; for example com.talredor.cun gives icono_small_cun where the main method
     * gives icono_grande_cun.
     */
    fun getSmallIconResource(): Int {
        return if (BuildConfig.APPLICATION_ID == "com.talredor.compensa") {
            R.drawable.icono_small
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.liveit") {
            R.drawable.icono_small_liveit
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.pjc") {
            // pjc shares the compensa small icon, matching its large-icon branch.
            R.drawable.icono_small
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.santalucia") {
            R.drawable.icono_small_santalucia
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.cun") {
            R.drawable.icono_small_cun
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.beam") {
            R.drawable.icono_small_beam
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.santander") {
            R.drawable.icono_small_santander
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.basf") {
            R.drawable.icono_small_basf
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.compensate") {
            R.drawable.icono_small_compensate
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.globalia") {
            R.drawable.icono_small_globalia
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.pascual") {
            R.drawable.icono_small_pascual
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.manpower") {
            R.drawable.icono_small_manpower
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.ericsson") {
            R.drawable.icono_small_ericsson
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.uncima") {
            R.drawable.icono_small_uncima
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.thales") {
            R.drawable.icono_small_thales
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.unceit") {
            R.drawable.icono_small_unceit
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.gefco") {
            R.drawable.icono_small_gefco
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.bergegefco") {
            R.drawable.icono_small_bergegefco
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.organon") {
            // organon reuses the liveit small icon, as in its large-icon branch.
            R.drawable.icono_small_liveit
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.santaluciaballesol") {
            R.drawable.icono_small_santaluciaballesol
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.bbva") {
            R.drawable.icono_small_bbva
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.denso") {
            R.drawable.icono_small_denso
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.ununav") {
            R.drawable.icono_small_ununav
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.appcuatrecasas") {
            R.drawable.icono_small_appcuatrecasas
        }  else if (BuildConfig.APPLICATION_ID == "com.talredor.suez") {
            R.drawable.icono_small_suez
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.makro") {
            R.drawable.icono_small_makro
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.adevinta") {
            R.drawable.icono_small_adevinta
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.ibercaja") {
            R.drawable.icono_small_ibercaja
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.basfdigital") {
            R.drawable.icono_small_basfdigital
        } else if (BuildConfig.APPLICATION_ID == "com.talredor.kpmg") {
            R.drawable.icono_small_kpmg
        } else {
            // Same 0 fallback as the large-icon method for any id not listed above.
            0
        }
    }
}
