package com.android.coreservice;

parcelable StageHandle;
