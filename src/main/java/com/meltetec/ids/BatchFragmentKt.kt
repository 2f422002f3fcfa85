package com.meltetec.ids
